package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** JSON-RPC style request frame. */
@Serializable
data class RosRpcRequest(
    val id: String = "1",
    val method: String,
    val params: JsonElement,
)
