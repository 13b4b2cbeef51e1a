/*
 * Picks and counts the trips and jobs shown in each driver list from a SessionSnapshot. countFor
 * calls tripsFor or jobsFor, and those send finished items through passesCompletedFilter, which
 * uses isSameLocalDay for the Today option. The object holds no state. nowMs defaults to the
 * current clock but can be passed in so several calls share one moment.
 */
package pl.raldavik.driver.util

import java.time.Instant
import java.time.ZoneId

import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.TripUi

object CompletedDisplayFilterLogic {

    fun myJobs(snapshot: SessionSnapshot): List<DeliveryJobUi> =
        snapshot.myTrips.flatMap { it.jobs }

    fun tripsFor(
        snapshot: SessionSnapshot,
        dest: DriverListDest,
        filter: CompletedDisplayFilter,
        nowMs: Long = System.currentTimeMillis(),
    ): List<TripUi> = when (dest) {
        // Only unfinished trips are kept here, so the completed filter has no effect on this list.
        DriverListDest.MyTrips -> snapshot.myTrips.filter { !it.isFinished }
        DriverListDest.CompletedTrips ->
            snapshot.myTrips
                .filter { it.isFinished && passesCompletedFilter(true, it.activityEpochMs, filter, nowMs) }
                .sortedByDescending { it.activityEpochMs }
        DriverListDest.UnassignedTrips -> snapshot.unassignedTrips.filter { !it.isFinished }
        else -> emptyList()
    }

    fun jobsFor(
        snapshot: SessionSnapshot,
        dest: DriverListDest,
        filter: CompletedDisplayFilter,
        nowMs: Long = System.currentTimeMillis(),
    ): List<DeliveryJobUi> {
        val source = when (dest) {
            DriverListDest.UnassignedJobs -> snapshot.unassignedJobs
            // Failed deliveries come from the jobs in the driver's own trips, and the status match
            // ignores case, so "failed" also counts.
            DriverListDest.UnrealizedJobs -> myJobs(snapshot).filter {
                it.status.equals("Cancelled", ignoreCase = true) ||
                    it.status.equals("NotDelivered", ignoreCase = true) ||
                    it.status.equals("Failed", ignoreCase = true)
            }
            else -> emptyList()
        }
        // Unfinished jobs always pass, so only finished ones can be dropped here, for example all
        // of them under HideCompleted.
        return source.filter { job -> passesCompletedFilter(job.isFinished, job.activityEpochMs, filter, nowMs) }
    }

    fun countFor(
        snapshot: SessionSnapshot,
        dest: DriverListDest,
        filter: CompletedDisplayFilter,
        nowMs: Long = System.currentTimeMillis(),
    ): Int = when (dest) {
        // This counts open jobs, not trips: open trips holding 3 and 1 unfinished jobs give 4.
        DriverListDest.MyTrips ->
            tripsFor(snapshot, dest, filter, nowMs).sumOf { trip -> trip.jobs.count { !it.isFinished } }
        DriverListDest.CompletedTrips,
        DriverListDest.UnassignedTrips,
        -> tripsFor(snapshot, dest, filter, nowMs).size
        DriverListDest.UnassignedJobs,
        DriverListDest.UnrealizedJobs,
        -> jobsFor(snapshot, dest, filter, nowMs).size
    }

    fun passesCompletedFilter(
        isFinished: Boolean,
        activityEpochMs: Long,
        filter: CompletedDisplayFilter,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // An unfinished item is never hidden, whatever the filter.
        if (!isFinished) return true
        return when (filter) {
            CompletedDisplayFilter.HideCompleted -> false
            CompletedDisplayFilter.Today -> {
                // A zero or negative timestamp is taken as unknown, and the item stays visible.
                if (activityEpochMs <= 0L) return true
                isSameLocalDay(activityEpochMs, nowMs)
            }
            CompletedDisplayFilter.Last12Hours -> {
                // 12 * 3_600_000 = 43_200_000 ms, so with nowMs 100_000_000 the cutoff is
                // 56_800_000, and an item exactly at the cutoff passes.
                val cutoff = nowMs - 12 * 3_600_000L
                activityEpochMs <= 0L || activityEpochMs >= cutoff
            }
            CompletedDisplayFilter.Last24Hours -> {
                val cutoff = nowMs - 24 * 3_600_000L
                activityEpochMs <= 0L || activityEpochMs >= cutoff
            }
        }
    }

    /**
     * Compares calendar dates in the given zone, so Today means since local midnight rather than
     * the last 24 hours.
     */
    fun isSameLocalDay(aMs: Long, bMs: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val dateA = Instant.ofEpochMilli(aMs).atZone(zone).toLocalDate()
        val dateB = Instant.ofEpochMilli(bMs).atZone(zone).toLocalDate()
        return dateA == dateB
    }
}
