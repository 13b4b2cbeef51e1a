/*
 * Flattens trips into list rows: for each trip a header, one row per job, then a footer, all
 * tagged with that trip's urgency. Urgency is the highest-ranked state among unfinished jobs, or
 * None when every job is finished or the trip has no jobs.
 */
package pl.raldavik.driver.ui.screens

import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.util.DeliveryTimeLabels
import pl.raldavik.driver.util.DeliveryUrgency

// Most urgent state among the trip's unfinished jobs
internal fun computeTripUrgency(trip: TripUi): DeliveryUrgency =
    trip.jobs
        .filter { !it.isFinished }
        .map { DeliveryTimeLabels.urgency(it) }
        .maxByOrNull { u ->
            when (u) {
                // These ranks only order the states for maxByOrNull, with None lowest and Late
                // highest.
                DeliveryUrgency.None -> 0
                DeliveryUrgency.Soon -> 1
                DeliveryUrgency.Late -> 2
            }
        } ?: DeliveryUrgency.None

internal fun buildTripListEntries(
    trips: List<TripUi>,
    showAssignTrip: Boolean,
): List<TripListEntry> = buildList {
    trips.forEachIndexed { blockIndex, trip ->
        val tripUrgency = computeTripUrgency(trip)
        add(
            TripListEntry.Header(
                trip = trip,
                showAssignTrip = showAssignTrip,
                urgency = tripUrgency,
                tripIndex = blockIndex,
            ),
        )
        // For jobs A, B and C, showDivider is false, true, true, so no divider sits above the
        // first job.
        trip.jobs.forEachIndexed { jobIndex, job ->
            add(
                TripListEntry.Job(
                    trip = trip,
                    job = job,
                    urgency = tripUrgency,
                    showDivider = jobIndex > 0,
                ),
            )
        }
        add(
            TripListEntry.Footer(
                trip = trip,
                urgency = tripUrgency,
            ),
        )
    }
}
