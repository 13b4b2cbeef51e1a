/*
 * Reads the outcome tag of an RPC response body, either as a plain result value or as an object's
 * "tag", and treats any tag containing "Failure" as a failed call.
 */
package pl.raldavik.driver.data.repos

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parsery rezultatów RPC.
 */
object ReposRpcResult {
    fun rpcResultTag(body: JsonElement?): String? {
        if (body !is JsonObject) return null
        // Without a result, the error element's JSON text is returned instead.
        val r = body["result"]
        return when {
            r is JsonPrimitive -> r.contentOrNull
            r is JsonObject ->
                r["tag"]?.jsonPrimitive?.contentOrNull
                    ?: r.stringField("tag")
            else ->
                (body["error"])?.toString()
        }
    }

    /**
     * The match is case-insensitive and anywhere in the text, so error text containing "failure"
     * also counts.
     */
    fun isFailure(body: JsonElement?): Boolean = rpcResultTag(body)?.contains("Failure", ignoreCase = true) == true

    private fun JsonObject.stringField(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
