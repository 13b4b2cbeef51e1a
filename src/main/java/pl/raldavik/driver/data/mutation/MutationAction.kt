/*
 * Defines the kinds of queued mutation as a sealed, serializable hierarchy, where each subclass is
 * encoded with its SerialName as the type tag, so renaming a tag stops earlier encoded entries
 * from decoding. Every variant carries an action id, an enqueue time and a label, and each of
 * these gets a default when the object is built.
 */
package pl.raldavik.driver.data.mutation

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One queued mutation, serialized polymorphically by its [SerialName].
 */
@Serializable
sealed class MutationAction {
    /**
     * A new random id is made per construction, but copy() keeps the existing one unless a new one
     * is passed.
     */
    abstract val clientActionId: String
    /**
     * Wall-clock milliseconds taken when the object is built, not when it is sent.
     */
    abstract val enqueuedAtEpochMs: Long
    /**
     * User-facing Polish text, with a default set by each subclass.
     */
    abstract val labelPl: String

    @Serializable
    @SerialName("change_duty")
    data class ChangeDuty(
        override val clientActionId: String = newId(),
        override val enqueuedAtEpochMs: Long = System.currentTimeMillis(),
        override val labelPl: String = "Zmiana statusu pracy…",
        val onDuty: Boolean,
    ) : MutationAction()

    @Serializable
    @SerialName("change_job_status")
    data class ChangeJobStatus(
        override val clientActionId: String = newId(),
        override val enqueuedAtEpochMs: Long = System.currentTimeMillis(),
        override val labelPl: String = "Zmiana statusu dostawy…",
        val jobId: String,
        val statusTag: String,
        val notDeliveredGuilty: String? = null,
        val notDeliveredReason: String? = null,
    ) : MutationAction()

    @Serializable
    @SerialName("change_trip_status")
    data class ChangeTripStatus(
        override val clientActionId: String = newId(),
        override val enqueuedAtEpochMs: Long = System.currentTimeMillis(),
        override val labelPl: String = "Zmiana statusu kursu…",
        val tripId: String,
        val tripStatus: String,
    ) : MutationAction()

    @Serializable
    @SerialName("assign_trip")
    data class AssignTrip(
        override val clientActionId: String = newId(),
        override val enqueuedAtEpochMs: Long = System.currentTimeMillis(),
        override val labelPl: String = "Przypisywanie kursu…",
        val tripId: String,
    ) : MutationAction()

    /**
     * The code here does not reject an empty list.
     */
    @Serializable
    @SerialName("assign_jobs")
    data class AssignJobs(
        override val clientActionId: String = newId(),
        override val enqueuedAtEpochMs: Long = System.currentTimeMillis(),
        override val labelPl: String = "Przypisywanie dostaw…",
        val jobIds: List<String>,
    ) : MutationAction()

    companion object {
        /**
         * Returns a random version-4 UUID in its 36-character string form.
         */
        fun newId(): String = UUID.randomUUID().toString()
    }
}
