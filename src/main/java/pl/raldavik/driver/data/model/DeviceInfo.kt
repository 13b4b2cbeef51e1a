/*
 * Serializable device description whose platform fields default to fixed strings.
 */
package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable

/**
 * Serial number and model default to null, so callers may omit them.
 */
@Serializable
data class DeviceInfo(
    val serialNo: String? = null,
    val platformVersion: String = "RaldavikDriver/1.0",
    val platform: String = "Android",
    val model: String? = null
)
