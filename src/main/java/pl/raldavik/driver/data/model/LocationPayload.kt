package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable

/**
 * One GPS fix for the location upload; field names are the serialized keys.
 */
@Serializable
data class LocationPayload(
    val recordedAtMs: Long,
    val coordinates: LatLon,
    val accuracyM: Float,
    val altitudeM: Double = 0.0,
    val speedMps: Double = 0.0,
    val bearingDeg: Double = 0.0,
    val provider: String = "fused",
    val mockDetected: Boolean = false,
    val batterySave: Boolean = false,
)
