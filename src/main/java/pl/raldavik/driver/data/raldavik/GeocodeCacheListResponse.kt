/*
 * Holds cache entries with pagination; missing fields decode to an empty list or default
 * pagination.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeCacheListResponse(
    val data: List<GeocodeCacheEntryDto> = emptyList(),
    val pagination: GeocodeCachePaginationDto = GeocodeCachePaginationDto(),
)
