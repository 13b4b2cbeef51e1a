/*
 * Serializable wrapper for a list of GeocodeResolveItemDto; input without results decodes to an
 * empty list.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeResolveResponse(
    val results: List<GeocodeResolveItemDto> = emptyList(),
)
