/*
 * Checks the list and badge-count rules of each completed-items filter on one hand-made snapshot:
 * an open trip holding an active, a delivered and a cancelled job, two finished trips 3 and 20
 * hours old, and two unassigned jobs.
 */
package pl.raldavik.driver.util

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import pl.raldavik.driver.data.model.CompletedDisplayFilter.HideCompleted
import pl.raldavik.driver.data.model.CompletedDisplayFilter.Last12Hours
import pl.raldavik.driver.data.model.CompletedDisplayFilter.Last24Hours
import pl.raldavik.driver.data.model.CompletedDisplayFilter.Today
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.util.CompletedDisplayFilterLogic.countFor
import pl.raldavik.driver.util.CompletedDisplayFilterLogic.tripsFor

class CompletedDisplayFilterLogicTest {
    /**
     * Local noon, so 3 hours back stays on the same day while 20 hours back falls on the day
     * before.
     */
    private val now = LocalDate.of(2025, 3, 10).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val hour = 3_600_000L

    private fun job(id: String, status: String, finished: Boolean, at: Long = 0L) =
        DeliveryJobUi(id, status, "Prosta 1", null, tripId = "t", paymentHint = null, isFinished = finished, activityEpochMs = at)

    private fun trip(id: String, status: String, at: Long, vararg jobs: DeliveryJobUi) =
        TripUi(id, status, 5L, jobs.toList(), activityEpochMs = at)

    @Test
    fun listsAndBadgeCountsFollowTheCompletedFilter() {
        val snap = SessionSnapshot(
            myTrips = listOf(
                trip("open", "InProgress", now, job("1", "InDelivery", false), job("2", "Delivered", true, now),
                    job("3", "Cancelled", true, now - 13 * hour)),
                trip("today", "Finished", now - 3 * hour),
                trip("yesterday", "Finished", now - 20 * hour),
            ),
            unassignedJobs = listOf(job("4", "New", false), job("5", "Delivered", true, now - 30 * hour)),
        )
        // My trips count only the open trip; finished trips are counted under completed trips.
        assertEquals(1, countFor(snap, DriverListDest.MyTrips, Today, now))
        assertEquals(1, countFor(snap, DriverListDest.CompletedTrips, Today, now))
        // Last 24 hours takes both finished trips in the order given, while Today takes only the
        // 3-hour-old one.
        assertEquals(listOf("today", "yesterday"), tripsFor(snap, DriverListDest.CompletedTrips, Last24Hours, now).map { it.id })
        assertEquals(0, countFor(snap, DriverListDest.CompletedTrips, HideCompleted, now))
        // Only the cancelled job, 13 hours old, counts as unrealized: inside 24 hours but outside
        // 12; the delivered job doesn't count.
        assertEquals(1, countFor(snap, DriverListDest.UnrealizedJobs, Last24Hours, now))
        assertEquals(0, countFor(snap, DriverListDest.UnrealizedJobs, Last12Hours, now))
        // The new unassigned job counts; the delivered one, 30 hours old, falls outside the
        // window.
        assertEquals(1, countFor(snap, DriverListDest.UnassignedJobs, Last24Hours, now))
    }
}
