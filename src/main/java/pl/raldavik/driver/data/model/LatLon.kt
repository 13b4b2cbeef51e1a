/*
 * Serializable latitude/longitude pair of doubles; the constructor performs no range checks.
 */
package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatLon(
    val lat: Double,
    val lon: Double
)
