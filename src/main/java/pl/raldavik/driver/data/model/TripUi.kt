/*
 * Derives display state for a trip from its raw status text and delivery jobs: a progress label
 * and three exclusive phases that decide whether starting or finishing is offered.
 */
package pl.raldavik.driver.data.model

data class TripUi(
    val id: String,
    val status: String,
    val driverId: Long?,
    val jobs: List<DeliveryJobUi>,
    /** Optional account id; null when unknown. */
    val accountId: Long? = null,
    /** Latest activity timestamp; 0 if unknown. */
    val activityEpochMs: Long = 0L,
    val startedAtEpochMs: Long? = null,
    val finishedAtEpochMs: Long? = null,
) {
    val finishedCount: Int get() = jobs.count { it.isFinished }
    val totalCount: Int get() = jobs.size
    val progressLabel: String get() = "$finishedCount/$totalCount dostaw"

    /**
     * Matches ignore case but not surrounding whitespace, unlike isInProgress.
     */
    val isFinished: Boolean
        get() = status.equals("Finished", true) || status.equals("Cancelled", true) ||
            status.equals("Completed", true)

    val isInProgress: Boolean
        get() {
            // Normalises status, e.g. " In_Progress" becomes "inprogress".
            val s = status.trim().lowercase().replace("_", "")
            return s == "inprogress" || s == "started"
        }

    /**
     * Any unrecognised status counts as not started, so canStartTrip is true for it.
     */
    val isNotStarted: Boolean get() = !isFinished && !isInProgress

    /** Kurs czeka na start. */
    val canStartTrip: Boolean get() = isNotStarted

    /** Kurs w trakcie. */
    val canFinishTrip: Boolean get() = isInProgress
}
