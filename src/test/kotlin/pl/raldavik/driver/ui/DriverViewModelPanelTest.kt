/*
 * Covers panel data the view model loads from the test servers: paged geocode misses with search,
 * manual pins and their use in navigation, the driver's shift and ranking, and address tips.
 */
package pl.raldavik.driver.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.raldavik.driver.service.loopUntil
import pl.raldavik.driver.util.NavigationIntents

@RunWith(RobolectricTestRunner::class)
class DriverViewModelPanelTest : LoggedInViewModelTest() {
    private fun misses() = vm.geocodeMisses.value.map { it.addressRaw }

    @Test fun geocodeMissesArePagedBySearchAndASavedPinLeadsTheNavigation() {
        vm.loadGeocodeMisses(q = " Leśna ")
        loopUntil { vm.geocodeMisses.value.size == 20 }
        assertEquals(2, vm.geocodePagination.value.totalPages)
        // The page-2 call passes no query yet expects only Leśna entries, so the earlier search
        // still applies.
        vm.loadGeocodeMisses(page = 2)
        loopUntil { misses() == listOf("Leśna 21", "Leśna 22") }
        vm.saveManualPin("Leśna 22", 52.7, 23.6)
        // Saving a pin removes that address from the misses.
        loopUntil { misses() == listOf("Leśna 21") }

        val job = vm.session.value.unassignedJobs.first { it.id == "7002" }
        vm.saveManualPin(job.address, 52.75, 23.61)
        loopUntil { vm.navOverrides.value.containsKey(job.address) }
        NavigationIntents.startNavigation(app, vm.jobForNavigation(job))
        // The started activity's data, between the first ':' and the '?', must be the pinned
        // coordinates rather than the job's address.
        assertEquals("52.75,23.61", shadowOf(app).nextStartedActivity.data.toString().substringAfter(':').substringBefore('?'))
    }

    @Test fun myShiftAndRankingAndAddressTipsComeFromThePanel() {
        vm.loadMyShiftAndRanking()
        loopUntil { vm.myShift.value != null && vm.ranking.value != null }
        assertEquals("Jan Kowalski" to 1, vm.myShift.value!!.let { it.name to it.deliveredCount })
        assertEquals(listOf("Anna Nowak" to 2, "Jan Kowalski" to 1), vm.ranking.value!!.entries.map { it.name to it.deliveredCount })

        loopUntil { vm.tipsForAddress("Lipowa 3/9B").isNotEmpty() }
        vm.createAddressTip("Lipowa 3/9B", " Wejście od podwórza ", phone = null, restaurantId = 31)
        // The leading space in the address and the padding around the tip body are expected to be
        // ignored: two tips match, and the body is stored trimmed.
        loopUntil { vm.tipsForAddress(" Lipowa 3/9B").size == 2 }
        assertEquals("Zapisano info dla kierowców", vm.tipMessage.value)
        assertEquals(setOf("Domofon nie działa, dzwonić do klienta.", "Wejście od podwórza"), vm.tipsForAddress("Lipowa 3/9B").map { it.body }.toSet())
    }
}
