/*
 * Carries one driver's per-day shift totals: deliveries, distance, average speed and points.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys.
 */
@Serializable
data class DriverMyShiftDto(
    val date: String = "",
    val staffId: String = "",
    val name: String? = null,
    val deliveredCount: Int = 0,
    val distanceKm: Double = 0.0,
    val avgSpeedKmh: Double? = null,
    val pointsToday: Double = 0.0
)
