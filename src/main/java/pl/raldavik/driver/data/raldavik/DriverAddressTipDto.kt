package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * One driver tip for a delivery address; every field has a default so partial payloads decode.
 */
@Serializable
data class DriverAddressTipDto(
    val tipId: Long = 0L,
    val kind: String = "",
    val channel: String? = null,
    val addressRaw: String = "",
    val body: String? = null,
    val restaurantName: String? = null,
    val orderId: Long? = null,
    val orderStatus: Int? = null,
    val orderStatusLabel: String? = null,
    val createdAt: String? = null,
    val authorName: String? = null,
)
