/*
 * Replays queued mutations over a server snapshot, in list order, to produce the state the driver
 * should see before the server confirms them. apply copies the snapshot's trip and job lists into
 * local working lists and rewrites them action by action. It then returns a copy of the snapshot,
 * leaving the input snapshot untouched. Job assignments appear as draft trips keyed by
 * pendingTripId, so one client action id always maps to the same draft. withoutAction reruns apply
 * with one action removed, so a rejected action drops out while the rest of the overlay is
 * rebuilt.
 */
package pl.raldavik.driver.util

import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.data.mutation.MutationAction

/**
 * Builds an optimistic [SessionSnapshot] from a base snapshot + queued mutations.
 * Base snapshot never changes.
 */
object OptimisticDeliveryOverlay {

    fun apply(
        snapshot: SessionSnapshot,
        pending: List<MutationAction>,
        staffId: Long,
    ): SessionSnapshot {
        // With nothing queued, the same snapshot instance is returned, not a copy.
        if (pending.isEmpty()) return snapshot
        var myTrips = snapshot.myTrips.toMutableList()
        var unassignedJobs = snapshot.unassignedJobs.toMutableList()
        var unassignedTrips = snapshot.unassignedTrips.toMutableList()
        var onDuty = snapshot.onDuty

        // Each action sees the results of the earlier ones. Two duty changes leave the last value,
        // and a status change can reach a trip that an earlier action in the list assigned.
        for (action in pending) {
            when (action) {
                is MutationAction.ChangeDuty -> {
                    onDuty = action.onDuty
                }
                is MutationAction.AssignTrip -> {
                    val tripId = action.tripId.trim()
                    // A trip that is still offered moves from unassignedTrips to the front of
                    // myTrips. Otherwise a trip already in myTrips only has its driver rewritten,
                    // and an id found in neither list changes nothing.
                    val offered = unassignedTrips.find { it.id == tripId }
                    if (offered != null) {
                        unassignedTrips = unassignedTrips.filterNot { it.id == tripId }.toMutableList()
                        myTrips = upsertTrip(myTrips, offered.copy(driverId = staffId))
                    } else {
                        myTrips = myTrips.map { trip ->
                            if (trip.id == tripId) trip.copy(driverId = staffId) else trip
                        }.toMutableList()
                    }
                }
                is MutationAction.AssignJobs -> {
                    // Blank ids are dropped and duplicates collapse into one. The action is
                    // skipped when no ids remain or when every id already sits on some trip in
                    // myTrips.
                    val jobIds = action.jobIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                    if (jobIds.isEmpty() || jobsAlreadyOnMyTrips(myTrips, jobIds)) continue
                    val movedJobs = unassignedJobs.filter { it.id in jobIds }
                    unassignedJobs = unassignedJobs.filterNot { it.id in jobIds }.toMutableList()
                    // Jobs found in unassignedJobs keep their data and move into the draft trip.
                    // If none of the ids is found there, placeholder jobs are built from the ids
                    // alone. When only some ids are found, the missing ones get no job at all.
                    val draftJobs = if (movedJobs.isNotEmpty()) {
                        movedJobs.map { it.copy(tripId = pendingTripId(action.clientActionId)) }
                    } else {
                        jobIds.map { id ->
                            DeliveryJobUi(
                                id = id,
                                status = "Assigned",
                                orderLabel = "…",
                                address = "",
                                tripId = pendingTripId(action.clientActionId),
                                paymentHint = null,
                                isFinished = false,
                            )
                        }
                    }
                    val tripId = pendingTripId(action.clientActionId)
                    val draftTrip = TripUi(
                        id = tripId,
                        status = "New",
                        driverId = staffId,
                        jobs = draftJobs,
                    )
                    // Any trip with the same pending id is removed first, so replaying the same
                    // action replaces its draft instead of adding a second one. upsertTrip then
                    // puts the draft at the front.
                    myTrips = upsertTrip(myTrips.filterNot { it.id == tripId }, draftTrip)
                }
                is MutationAction.ChangeTripStatus -> {
                    val tripId = action.tripId.trim()
                    myTrips = myTrips.map { trip ->
                        if (trip.id == tripId) {
                            trip.copy(status = action.tripStatus)
                        } else trip
                    }.toMutableList()
                }
                is MutationAction.ChangeJobStatus -> {
                    val jobId = action.jobId.trim()
                    // Delivered and NotDelivered, in any letter case, mark the job finished. The
                    // flag is only ever set and never cleared, so a later non-final status keeps
                    // isFinished true.
                    val finished = action.statusTag.equals("Delivered", ignoreCase = true) ||
                        action.statusTag.equals("NotDelivered", ignoreCase = true)
                    // The job id is searched on every trip and also in unassignedJobs, so a
                    // matching job is updated wherever it currently sits.
                    myTrips = myTrips.map { trip ->
                        trip.copy(jobs = trip.jobs.map { job ->
                            if (job.id == jobId) {
                                job.copy(
                                    status = action.statusTag,
                                    isFinished = finished || job.isFinished,
                                )
                            } else job
                        })
                    }.toMutableList()
                    unassignedJobs = unassignedJobs.map { job ->
                        if (job.id == jobId) job.copy(
                            status = action.statusTag,
                            isFinished = finished || job.isFinished,
                        ) else job
                    }.toMutableList()
                }
            }
        }

        return snapshot.copy(
            onDuty = onDuty,
            myTrips = myTrips,
            unassignedJobs = unassignedJobs,
            unassignedTrips = unassignedTrips,
            hasDeliveryData = snapshot.hasDeliveryData || myTrips.isNotEmpty() ||
                unassignedJobs.isNotEmpty() || unassignedTrips.isNotEmpty(),
        )
    }

    /** Overlay of the pending actions except the one whose clientActionId is [droppedId]. */
    fun withoutAction(
        snapshot: SessionSnapshot,
        pending: List<MutationAction>,
        droppedId: String,
        staffId: Long,
    ): SessionSnapshot {
        // Every action carrying that id is removed, not just the first one.
        val filtered = pending.filter { it.clientActionId != droppedId }
        return apply(snapshot, filtered, staffId)
    }

    /**
     * For client action id abc, the draft trip id is pending-abc.
     */
    fun pendingTripId(clientActionId: String): String = "pending-$clientActionId"

    private fun jobsAlreadyOnMyTrips(myTrips: List<TripUi>, jobIds: Set<String>): Boolean {
        val activeJobIds = myTrips.flatMap { it.jobs }.map { it.id }.toSet()
        // Returns true only when each requested id is found. A single new id among
        // already-assigned ones lets the assignment go ahead.
        return jobIds.all { it in activeJobIds }
    }

    private fun upsertTrip(trips: List<TripUi>, trip: TripUi): MutableList<TripUi> {
        val filtered = trips.filterNot { it.id == trip.id }
        // The given trip goes first. The rest follow in their previous order, with any trip that
        // has the same id removed.
        return (listOf(trip) + filtered).toMutableList()
    }
}
