/*
 * Display row for one queued action: id, label, enqueue time, status.
 */
package pl.raldavik.driver.data.mutation

data class MutationActionUi(
    val clientActionId: String,
    val labelPl: String,
    val enqueuedAtEpochMs: Long,
    val statusLabel: String,
)
