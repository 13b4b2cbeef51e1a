/*
 * Carries one serializable geocode cache record; absent optional fields decode to null, and found
 * decodes to false.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeCacheEntryDto(
    val id: String,
    val addressRaw: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val found: Boolean = false,
    val boundaryKind: String? = null,
    val customerRemarks: String? = null,
)
