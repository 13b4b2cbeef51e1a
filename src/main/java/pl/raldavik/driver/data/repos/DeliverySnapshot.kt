/*
 * Bundles own and unassigned trips, unassigned jobs, duty and in-progress flags and permission
 * strings into one immutable value. hasEntityData defaults to false.
 */
package pl.raldavik.driver.data.repos

import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.TripUi

data class DeliverySnapshot(
    val myTrips: List<TripUi>,
    val unassignedTrips: List<TripUi>,
    val unassignedJobs: List<DeliveryJobUi>,
    val onDuty: Boolean,
    val permissions: Set<String>,
    val hasInProgressTrip: Boolean,
    val hasEntityData: Boolean = false,
)
