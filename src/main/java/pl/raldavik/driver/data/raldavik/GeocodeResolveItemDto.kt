package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * A resolved address; source "manual" marks a pin set by hand.
 */
@Serializable
data class GeocodeResolveItemDto(
    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val source: String? = null,
)
