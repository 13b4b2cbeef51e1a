/*
 * Response holding a flat tip list plus address groups; omitted lists deserialize as empty.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

@Serializable
data class DriverTipsResponse(
    val tips: List<DriverAddressTipDto> = emptyList(),
    val groups: List<DriverTipsGroupDto> = emptyList(),
)
