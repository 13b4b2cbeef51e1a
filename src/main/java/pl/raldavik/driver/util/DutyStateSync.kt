package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.repos.ReposRpcResult

/**
 * Synchronizacja: lokalny desiredOnDuty vs stan zmiany na serwerze.
 */
object DutyStateSync {

    /**
     * Lowercase substrings searched for in the failure text; any single hit counts the server as
     * already on duty.
     */
    private val ALREADY_ON_DUTY_MARKERS = listOf(
        "alreadyonduty",
        "already_on_duty",
        "already on duty",
        "onduty",
        "on_duty",
        "driveralready",
        "driver already",
        "już aktywn",
        "juz aktywn",
        "w pracy",
    )

    /** Start zmiany zakończony sukcesem lub fallback: serwer już ON. */
    fun isStartDutySuccess(res: ReposApiClient.RpcResult): Boolean {
        // A failed start with an "already on duty" reply still counts as success, so the shift
        // stays on.
        if (res.ok && !ReposRpcResult.isFailure(res.body)) return true
        return looksLikeAlreadyOnDuty(res)
    }

    private fun looksLikeAlreadyOnDuty(res: ReposApiClient.RpcResult): Boolean {
        // Joins the error text, HTTP status and flattened body into one lowercased string, so a
        // marker matches wherever it appears.
        val blob = buildString {
            append(res.error.orEmpty())
            append(' ')
            append(res.httpStatus)
            append(' ')
            append(flattenRpc(res.body))
        }.lowercase()
        return ALREADY_ON_DUTY_MARKERS.any { blob.contains(it) }
    }

    private fun flattenRpc(body: JsonElement?): String {
        // A body that is not an object is matched on its raw JSON text; a null body adds nothing.
        val obj = body as? JsonObject ?: return body?.toString().orEmpty()
        val resultEl = obj["result"]
        // result may be a bare string tag or an object holding a tag field.
        val tag = when (resultEl) {
            is JsonPrimitive -> resultEl.contentOrNull
            is JsonObject -> resultEl.stringField("tag")
            else -> null
        }
        // msg takes precedence over message; only an object result can carry either.
        val msg = (resultEl as? JsonObject)?.let {
            it.stringField("msg")
                ?: it.stringField("message")
        }
        return listOfNotNull(tag, msg).joinToString(" ")
    }

    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /** Efektywny ON/OFF z flagi lokalnej i snapshotu serwera (OR). */
    fun effectiveOnDuty(localDesired: Boolean, serverOnDuty: Boolean): Boolean =
        localDesired || serverOnDuty

    /**
     * Reconcile lokalnego desiredOnDuty po refresh z serwera.
     * Jeśli serwer ON, a lokalnie OFF — uznaj ON (drift).
     * W pozostałych przypadkach zostaje wartość lokalna.
     */
    fun reconcileLocalDesired(localDesired: Boolean, serverOnDuty: Boolean): Boolean = when {
        // Server ON always wins over local OFF; local ON is never cleared here.
        serverOnDuty -> true
        else -> localDesired
    }
}
