/*
 * Enumerates the driver destinations with their display titles. showCountInDrawer defaults to
 * true, and only AddressPins and MyShift turn it off.
 */
package pl.raldavik.driver.ui.screens

internal enum class DriverDest(
    val title: String,
    val showCountInDrawer: Boolean = true,
) {
    MyTrips("Mój kurs"),
    UnassignedJobs("Nieprzypisane dostawy"),
    UnassignedTrips("Nieprzypisane kursy"),
    CompletedTrips("Dostawy zrealizowane"),
    UnrealizedJobs("Dostawy niezrealizowane"),
    AddressPins("Brakujące lokalizacje", showCountInDrawer = false),
    MyShift("Profil Kierowcy", showCountInDrawer = false),
}
