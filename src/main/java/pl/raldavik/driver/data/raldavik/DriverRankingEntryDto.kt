package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * One ranking row; staffId is compared with the session staff id as text.
 */
@Serializable
data class DriverRankingEntryDto(
    val rank: Int = 0,
    val staffId: String? = null,
    val name: String = "",
    val deliveredCount: Int = 0,
    val distanceKm: Double? = null,
    val scheduledHours: Double = 0.0,
    val points: Double = 0.0,
)
