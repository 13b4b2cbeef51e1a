/*
 * Builds one DeliverySnapshot for the staff member `staffId` out of raw JSON maps of trips, jobs,
 * drivers and orders. Each trip becomes a TripUi whose jobs come from the trip's own job id list,
 * or else from jobs that point back at the trip. Every job passes through mapJob, which attaches
 * its order before DeliveryJobMapper builds the UI model. Trips are then split into the caller's
 * and the unassigned ones, unassigned unfinished jobs are gathered, and the matching driver object
 * supplies duty state and permissions.
 */
package pl.raldavik.driver.data.repos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.util.OrderRefResolver

object DeliverySnapshotBuilder {

    /**
     * The key is negated, and false sorts before true, so jobs with a receipt come first. Within
     * each group, earlier delivery times come first and null times go last.
     */
    private val jobDisplayOrder: Comparator<DeliveryJobUi> =
        compareBy<DeliveryJobUi> { !it.hasReceipt }
            .thenBy(nullsLast()) { it.deliveryTimeEpochMs }

    private fun mapJob(
        printedOrderIds: Set<String>,
        ordersById: Map<String, JsonObject>,
        obj: JsonObject,
        jobId: String,
    ): DeliveryJobUi? {
        // The order is optional: if no primary reference resolves or ordersById lacks that id, the
        // job is mapped with a null order.
        val orderId = OrderRefResolver.resolvePrimary(obj)?.orderId?.toString()
        val order = orderId?.let { ordersById[it] }
        return DeliveryJobMapper.toJobUi(obj, jobId, printedOrderIds, order)
    }

    fun buildSnapshot(
        staffId: Long,
        tripsById: Map<String, JsonObject>,
        jobsById: Map<String, JsonObject>,
        driversById: Map<String, JsonObject>,
        printedOrderIds: Set<String> = emptySet(),
        ordersById: Map<String, JsonObject> = emptyMap(),
    ): DeliverySnapshot {
        val trips: List<TripUi> = tripsById.values.mapNotNull { obj ->
            val id = obj.entityId() ?: return@mapNotNull null
            val driverId = obj.resolveAssigneeId()
            val status = obj["status"].asStringOrNull()
                ?: obj["tripStatus"].asStringOrNull()
                ?: "Unknown"
            val tripJobs = obj.jobIdList().mapNotNull { jobId ->
                jobsById[jobId]?.let { mapJob(printedOrderIds, ordersById, it, jobId) }
            }.ifEmpty {
                jobsById.values.mapNotNull { jobObj ->
                    val jobId = jobObj.entityId()
                    if (jobId != null && jobObj.tripRefId() == id) {
                        mapJob(printedOrderIds, ordersById, jobObj, jobId)
                    } else {
                        null
                    }
                }
            }.sortedWith(jobDisplayOrder)

            TripUi(
                id = id,
                status = status,
                driverId = driverId,
                jobs = tripJobs,
                accountId = obj["accountId"].asLongOrNull()?.takeIf { it > 0L },
                activityEpochMs = obj.activityEpochMs(),
                startedAtEpochMs = resolveTripStartedAt(obj, tripJobs),
                finishedAtEpochMs = resolveTripFinishedAt(obj, tripJobs),
            )
        }

        val myTrips = trips.filter { it.driverId == staffId }
        // A driver id of either null or 0 counts as no driver.
        val freeTrips = trips.filter { it.driverId == null || it.driverId == 0L }
        val tripDriverIds = trips.associate { it.id to it.driverId }

        // Unassigned, unfinished jobs; a job without its own assignee inherits its trip's driver.
        val freeJobs = jobsById.values.mapNotNull { jobObj ->
            val jobId = jobObj.entityId() ?: return@mapNotNull null
            // Here a job that throws while mapping is skipped. Inside the trip mapping above, no
            // such guard is applied.
            val job = runCatching { mapJob(printedOrderIds, ordersById, jobObj, jobId) }
                .getOrNull() ?: return@mapNotNull null
            if (job.isFinished) return@mapNotNull null
            val tripId = jobObj.tripRefId()
            // The trip's driver is looked up first among the built trips, then in the raw trip
            // object. The raw object covers trips that were dropped for lacking an id.
            val containingDriverId = tripId?.let { id ->
                tripDriverIds[id] ?: tripsById[id]?.let { trip -> trip.resolveAssigneeId() }
            }
            val jobDriverId = jobObj.resolveAssigneeId() ?: containingDriverId
            // Example: a job with no assignee, in a trip assigned to driver 5, inherits 5 and is
            // excluded. The same job in a trip whose driver is 0 is kept.
            if (jobDriverId == null || jobDriverId == 0L) job else null
        }.sortedWith(jobDisplayOrder)

        // The first driver matching by parsed entity id, `staffId` field or assignee wins. If none
        // matches, onDuty is false and permissions are empty.
        val driverObj = driversById.values.find { obj ->
            val sid = obj.entityId()
            val matchStaff = sid != null && (sid.toLongOrNull() == staffId)
            val matchLegacy = obj["staffId"].asLongOrNull() == staffId
            val assignedId = obj.resolveAssigneeId()
            val matchAssigned = assignedId == staffId
            matchStaff || matchLegacy || matchAssigned
        }
        val onDuty = driverObj?.get("onDuty").asBoolOrNull() ?: false
        val permissions = extractPermissions(driverObj)
        val hasActive = myTrips.any { it.status.equals("InProgress", ignoreCase = true) }
        // Only trips and jobs count toward this flag; drivers do not.
        val hasAnyData = tripsById.isNotEmpty() || jobsById.isNotEmpty()

        return DeliverySnapshot(
            myTrips = myTrips,
            unassignedTrips = freeTrips,
            unassignedJobs = freeJobs,
            onDuty = onDuty,
            permissions = permissions,
            hasInProgressTrip = hasActive,
            hasEntityData = hasAnyData,
        )
    }

    private fun extractPermissions(driverObj: JsonObject?): Set<String> {
        val out = mutableSetOf<String>()
        val rolePerms = driverObj?.get("permissions") as? JsonArray
        val staffInfoPerms = (driverObj?.get("staffInfo") as? JsonObject)
            ?.get("permissions") as? JsonArray
        // A top-level array wins even when it is empty. staffInfo is used only when the top-level
        // field is missing or not an array. Non-string entries are skipped.
        val arr = rolePerms ?: staffInfoPerms
        arr?.forEach { out.add(it.asStringOrNull() ?: return@forEach) }
        return out
    }

    /**
     * Trip start: `startedAt`, else `createdAt`, else earliest known job timestamp.
     */
    private fun resolveTripStartedAt(obj: JsonObject, tripJobs: List<DeliveryJobUi>): Long? {
        parseEpochMs(obj["startedAt"])?.takeIf { it > 0L }?.let { return it }
        parseEpochMs(obj["createdAt"])?.takeIf { it > 0L }?.let { return it }
        val fromJobs = tripJobs.mapNotNull { job ->
            when {
                // For each job, a positive delivery time is preferred over a positive activity
                // time. The earliest of these values becomes the start.
                job.deliveredAtEpochMs != null && job.deliveredAtEpochMs > 0L -> job.deliveredAtEpochMs
                job.activityEpochMs > 0L -> job.activityEpochMs
                else -> null
            }
        }
        return fromJobs.minOrNull()
    }

    /**
     * Trip end: `finishedAt`, else latest job delivery time, else the trip's last activity time.
     */
    private fun resolveTripFinishedAt(obj: JsonObject, tripJobs: List<DeliveryJobUi>): Long? {
        parseEpochMs(obj["finishedAt"])?.takeIf { it > 0L }?.let { return it }
        val fromJobs = tripJobs.mapNotNull { job ->
            job.deliveredAtEpochMs?.takeIf { it > 0L }
        }
        // The latest positive delivery time is used. When no job has one, the trip's own activity
        // time is used, but only if it is positive.
        fromJobs.maxOrNull()?.let { return it }
        val lastActivity = obj.activityEpochMs()
        return lastActivity.takeIf { it > 0L }
    }
}
