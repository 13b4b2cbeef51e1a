/*
 * Serializable wrapper for a list of ResolveOrderQrResultDto; input without results decodes to an
 * empty list.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

@Serializable
data class ResolveOrderQrResponse(
    val results: List<ResolveOrderQrResultDto> = emptyList(),
)
