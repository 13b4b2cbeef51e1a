package pl.raldavik.driver.service

import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.util.DutyStateSync

internal suspend fun DriverSessionService.refreshDeliveryState() {
    val fresh = ws.snapshotForStaff()
    // Captured before baseDelivery is replaced so new unassigned jobs can be detected below.
    val prevUnassigned = baseDelivery.unassignedJobs.map { it.id }.toSet()
    val connection = ws.connection.value

    var desired = DutyStateSync.reconcileLocalDesired(store.onDutyDesired, fresh.onDuty)
    if (desired != store.onDutyDesired) store.onDutyDesired = desired
    var onDuty = DutyStateSync.effectiveOnDuty(desired, fresh.onDuty)

    val isOfflineUpdate = connection == ConnectionState.Offline || connection == ConnectionState.Connecting
    // Keep the last known delivery data when an offline snapshot carries no entities
    val preserveDelivery = !fresh.hasEntityData && isOfflineUpdate && baseDelivery.hasDeliveryData
    if (!preserveDelivery) {
        baseDelivery = DriverSessionService.BaseDeliveryState(
            myTrips = fresh.myTrips,
            unassignedJobs = fresh.unassignedJobs,
            unassignedTrips = fresh.unassignedTrips,
            hasDeliveryData = fresh.hasEntityData ||
                fresh.myTrips.isNotEmpty() || fresh.unassignedJobs.isNotEmpty() || fresh.unassignedTrips.isNotEmpty(),
            permissions = fresh.permissions,
            onDuty = fresh.onDuty,
        )
    } else {
        baseDelivery = baseDelivery.copy(
            permissions = fresh.permissions.ifEmpty { baseDelivery.permissions },
            onDuty = fresh.onDuty,
        )
    }

    republishWithOverlay(
        onDuty = onDuty,
        permissions = baseDelivery.permissions,
        lastSync = if (fresh.hasEntityData) System.currentTimeMillis() else _snapshot.value.lastSyncEpochMs,
    )
    if (onDuty) {
        // Delivery mode stays on if either the stored trips or the fresh snapshot show a trip in
        // progress.
        gps.setDeliveryMode(baseDelivery.myTrips.any { it.isInProgress } || fresh.hasInProgressTrip)
    } else {
        gps.setDeliveryMode(false)
    }

    if (!preserveDelivery) {
        val newJob = fresh.unassignedJobs.firstOrNull { it.id !in prevUnassigned }
        // No notification when the previous list was empty, such as the first load, so existing
        // jobs don't alert as new.
        if (newJob != null && prevUnassigned.isNotEmpty() && store.notifyNewDeliveries) {
            DriverNotifications.notifyNewDelivery(this@refreshDeliveryState, newJob.address, store.enableSounds)
        }
    }
    ws.emitReceiptsFromJobs(
        onPrintedChanged = { id ->
            ws.markOrderReceiptPrinted(id)
            fiscal.onOrderReceiptPrinted(id)
        },
    )
}
