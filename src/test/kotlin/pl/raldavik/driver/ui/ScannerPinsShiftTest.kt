package pl.raldavik.driver.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import java.util.Collections.indexOfSubList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.stubs.AppScreen
import pl.raldavik.driver.stubs.StandIns
import pl.raldavik.driver.stubs.d
import pl.raldavik.driver.stubs.l
import pl.raldavik.driver.stubs.s
import pl.raldavik.driver.stubs.with
import stubs.camera.CameraStandIn
import stubs.maplibre.MapLibreStandIn

/** QR scanner, address pins with the map picker and navigation, my shift: through the app's start. */
@RunWith(RobolectricTestRunner::class)
class ScannerPinsShiftTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = AppScreen(compose)
    private lateinit var stands: StandIns
    private val state get() = stands.servers.state

    @Before fun onDuty() {
        stands = StandIns.start(screen.app, printerPort = 0)
        // Jan has no trip yet, so one may be made from scanned orders.
        state.trips[501L] = state.trips[501L]!!.with("driverId" to null)
        shadowOf(screen.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        SecureSessionStore(screen.app).persistAuthSession(state.issueToken(101), 101, "Jan Kowalski", 7)
        screen.launch()
        screen.settle()
        screen.tap("Wejdź do pracy")
    }

    @After fun stop() {
        screen.close()
        stands.stop()
    }

    @Test fun scannedOrdersMakeATripWhosePinnedAddressIsNavigatedTo() {
        // The top-bar icon at index 1 opens the scanner, where the codes shown next are read.
        screen.tapTopBarIcon(1)
        CameraStandIn.show("2d9a6b74-5e3c-4fa0-b142-8c7d3e4f5a03")
        // The pause lets the first code be handled before the second one is shown.
        screen.settle(1000)
        CameraStandIn.show("9f9f9f9f-0000-4000-8000-000000000000")
        assertTrue(screen.waitFor("Zeskanowane (2)"))
        // The texts must appear one after another in this order, so order number, address and the
        // add action belong to one row.
        assertTrue(indexOfSubList(screen.texts(), listOf("#A14", "Główna 7, Dubicze Cerkiewne", "Do kursu")) >= 0)
        // The last scrollable list is scrolled to its second entry so that entry gets composed and
        // its texts can be read.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(1)
        assertTrue(indexOfSubList(screen.texts(), listOf("9f9f9f9f", "Nie znaleziono zamówienia")) >= 0)
        // Only the one found order counts toward the trip; the check follows job 7003's tripId to
        // that trip and expects staff 101 as its driver.
        screen.tap("Utwórz kurs (1)")
        assertEquals(101L, state.trips[state.jobs[7003L]!!.l("tripId")]?.l("driverId"))

        screen.drawer("Brakujące lokalizacje")
        assertTrue(screen.waitFor("Leśna 1"))
        screen.tap("→")
        assertTrue(screen.waitFor("Leśna 21"))
        screen.type("Szukaj adresu", "Główna")
        screen.tap("Szukaj")
        assertTrue("Leśna 21" !in screen.texts())
        screen.tap("Główna 7, Dubicze Cerkiewne")
        screen.tap("Wskaż na mapie")
        MapLibreStandIn.moveCentre(52.6405, 23.4577)
        screen.tap("Ustaw tutaj")
        screen.tap("Zapisz pin")
        // single throws unless exactly one geocode record exists for the address; its coordinates
        // must equal the map centre and its source be manual.
        val pin = state.geocode.single { it.s("addressRaw") == "Główna 7, Dubicze Cerkiewne" }
        assertEquals(listOf(52.6405, 23.4577, "manual"), listOf(pin.d("lat"), pin.d("lng"), pin.s("source")))

        // Registers an activity that answers VIEW intents with the google.navigation scheme, so
        // the intent the app sends has something to resolve to.
        val maps = ComponentName("com.google.android.apps.maps", "Navigation")
        shadowOf(screen.app.packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("google.navigation")
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        screen.drawer("Mój kurs (1)")
        screen.tap("Nawiguj")
        // Drains every started activity; exactly one must be started, navigating to the pin saved
        // above.
        val started = generateSequence { shadowOf(screen.app).nextStartedActivity }.map { it.data.toString() }.toList()
        assertEquals(listOf("google.navigation:q=52.6405,23.4577"), started)
    }

    @Test fun myShiftShowsTheShiftAndTheRankingOfDeliveries() {
        screen.drawer("Profil Kierowcy")
        val shown = screen.texts()
        // Stat tiles read as label-value pairs in order: one delivery, 0 km and 10 points today
        // for staff 101.
        assertTrue(indexOfSubList(shown, listOf("Dostawy", "1", "Kilometry", "0 km", "Dzisiejsze pkt", "10")) >= 0)
        // The ranking puts the driver with 20 points first and staff 101, with 10, second.
        assertTrue(indexOfSubList(shown, listOf("#1", "Anna Nowak", "2 dostaw · 0 km · 96 h", "20 pkt",
            "#2", "Jan Kowalski", "1 dostaw · 0 km · 120 h", "10 pkt")) >= 0)
    }
}
