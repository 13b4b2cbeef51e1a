package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * Pages are numbered from 1; missing pagination means a single page.
 */
@Serializable
data class GeocodeCachePaginationDto(
    val page: Int = 1,
    val totalPages: Int = 1,
)
