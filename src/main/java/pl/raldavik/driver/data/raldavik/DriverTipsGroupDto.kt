/*
 * Groups tips under one address string; missing fields deserialize as empty values.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

@Serializable
data class DriverTipsGroupDto(
    val address: String = "",
    val tips: List<DriverAddressTipDto> = emptyList(),
)
