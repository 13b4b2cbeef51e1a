/*
 * Identifies one of five trip or job list destinations.
 */
package pl.raldavik.driver.util

enum class DriverListDest {
    MyTrips,
    CompletedTrips,
    UnassignedTrips,
    UnassignedJobs,
    UnrealizedJobs,
}
