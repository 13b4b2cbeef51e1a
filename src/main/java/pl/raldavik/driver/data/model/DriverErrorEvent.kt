/*
 * Holds one serializable error report from the driver side: category, severity, fingerprint and
 * message are required, while staff, account, restaurant, app, device and JSON context details are
 * optional.
 */
package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because the optional fields default to null, decoding still succeeds when they are absent, but a
 * payload without category, severity, fingerprint or message fails to decode.
 */
@Serializable
data class DriverErrorEvent(
    val category: String,
    val severity: String,
    val staffId: String? = null,
    val staffName: String? = null,
    val accountId: Int? = null,
    val restaurantId: Int? = null,
    val fingerprint: String,
    val message: String,
    val errorCode: String? = null,
    val context: JsonObject? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
)
