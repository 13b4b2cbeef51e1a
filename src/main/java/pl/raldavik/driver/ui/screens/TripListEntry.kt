/*
 * Models the rows of a trip list as three kinds (header, job and footer), each carrying its trip
 * and urgency. Every row exposes a string key and an integer content type that tells the kinds
 * apart.
 */
package pl.raldavik.driver.ui.screens

import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.util.DeliveryUrgency

sealed class TripListEntry {
    /**
     * Each kind adds its own prefix, so a trip's header and footer, built from the same trip id,
     * still get different keys.
     */
    abstract val key: String
    abstract val contentType: Int

    data class Header(
        val trip: TripUi,
        val showAssignTrip: Boolean,
        val urgency: DeliveryUrgency,
        val tripIndex: Int,
    ) : TripListEntry() {
        override val key: String = "trip-h-${trip.id}"
        override val contentType: Int = 0
    }

    data class Job(
        val trip: TripUi,
        val job: DeliveryJobUi,
        val urgency: DeliveryUrgency,
        val showDivider: Boolean,
    ) : TripListEntry() {
        /**
         * Built from the job id alone, not the trip id.
         */
        override val key: String = "trip-j-${job.id}"
        override val contentType: Int = 1
    }

    data class Footer(
        val trip: TripUi,
        val urgency: DeliveryUrgency,
    ) : TripListEntry() {
        override val key: String = "trip-f-${trip.id}"
        override val contentType: Int = 2
    }
}
