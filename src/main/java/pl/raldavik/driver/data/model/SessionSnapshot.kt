/*
 * Holds the session state the UI reads as one immutable value, grouping connection, staff
 * identity, trip and job lists, queued mutations and fiscal progress; the defaults describe an
 * offline session with no data yet.
 */
package pl.raldavik.driver.data.model

/** Immutable read model for UI. */
data class SessionSnapshot(
    val connection: ConnectionState = ConnectionState.Offline,
    val lastSyncEpochMs: Long = 0L,
    val onDuty: Boolean = false,
    val staffId: Long? = null,
    val staffName: String? = null,
    val permissions: Set<String> = emptySet(),
    val myTrips: List<TripUi> = emptyList(),
    val unassignedJobs: List<DeliveryJobUi> = emptyList(),
    val unassignedTrips: List<TripUi> = emptyList(),
    val hasDeliveryData: Boolean = false,
    val mutationPending: Boolean = false,
    val mutationLabel: String? = null,
    /** Ile mutacji czeka w kolejce. */
    val pendingMutationCount: Int = 0,
    val fiscalProgress: FiscalProgress? = null,
    val fiscalBusyOrderIds: Set<String> = emptySet(),
    val gpsAccuracyM: Float? = null,
) {
    /**
     * Recomputed on each read: true if any trip in myTrips is not finished, and false for an empty
     * list, as in the default snapshot.
     */
    val hasUnfinishedTrip: Boolean
        get() = myTrips.any { !it.isFinished }
}
