package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * Session the panel holds for this device; a blank token or a non-positive staffId means none.
 */
@Serializable
data class DeviceRelinkResponse(
    val authToken: String = "",
    val staffId: Long = 0,
    val staffName: String? = null,
    val accountId: Long = 0,
)
