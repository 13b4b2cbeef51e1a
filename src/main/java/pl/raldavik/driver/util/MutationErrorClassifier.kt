/*
 * Sorts an RPC mutation result into one of four MutationOutcome values by checking in a fixed
 * order: success, then network failure, then "already done", and business failure otherwise. The
 * network and already-done checks lowercase the text and search it for substrings. That text comes
 * from the error, the HTTP status and selected body fields. Starting a duty hands the already-done
 * decision to DutyStateSync instead of the marker list. failureMessage builds the user-facing text
 * separately from the classification.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.repos.ReposRpcResult

/**
 * Jedno źródło prawdy klasyfikacji wyniku mutacji. Bez UI/Context — łatwe do testów jednostkowych.
 */
object MutationErrorClassifier {

    /** Najpierw sukces, potem błąd sieci, potem idempotencja, na końcu błąd biznesowy. */
    fun classify(res: ReposApiClient.RpcResult, action: MutationAction): MutationOutcome = when {
        // Success needs a transport-level ok and a body that ReposRpcResult.isFailure does not
        // flag, so an ok response carrying a failure body falls through to the checks below.
        res.ok && ReposRpcResult.isFailure(res.body).not() -> MutationOutcome.Success
        // The network check comes before idempotency, so a 503 whose body contains "already" is
        // still NetworkRetry.
        isNetworkFailure(res) -> MutationOutcome.NetworkRetry
        isAlreadyDone(res, action) -> MutationOutcome.AlreadyDone
        else -> MutationOutcome.BusinessFailure
    }

    /** Sygnatury sieci — błąd transportu (-1), 5xx, 408/429 lub znane komunikaty sieciowe. */
    fun isNetworkFailure(res: ReposApiClient.RpcResult): Boolean {
        // -1 is the status used for a transport error with no HTTP response.
        if (res.httpStatus == -1) return true
        if (res.httpStatus in 500..599) return true
        if (res.httpStatus == 408 || res.httpStatus == 429) return true
        val flat = (res.error ?: "").lowercase()
        if (NETWORK_MARKERS.any { flat.contains(it) }) return true
        // The body is scanned only when the error text held no marker; flatten repeats the error,
        // which does no harm.
        val flatBody = flatten(res).lowercase()
        return NETWORK_MARKERS.any { flatBody.contains(it) }
    }

    /**
     * Every marker must stay lowercase, because the text is lowercased before matching, e.g. "Read
     * Timed Out" matches "timed out".
     */
    private val NETWORK_MARKERS = listOf(
        "timeout", "timed out", "unable to resolve", "failed to connect",
        "connection reset", "connection refused", "network is unreachable",
        "software caused connection abort", "broken pipe", "sslhandshake",
        "unexpected end of stream", "stream was reset", "socket closed",
        "no address associated", "unknownhost",
    )

    /** Idempotencja — backend odrzucił mutację, ale cel jest już osiągnięty. */
    fun isAlreadyDone(res: ReposApiClient.RpcResult, action: MutationAction): Boolean {
        // Rozpoczęcie dyżuru: o idempotencji decyduje wyłącznie DutyStateSync.
        if (action is MutationAction.ChangeDuty && action.onDuty) {
            // When starting a duty, the markers below are never consulted, even if the body says
            // "already".
            return DutyStateSync.isStartDutySuccess(res)
        }
        val flat = flatten(res).lowercase()
        // Broad markers such as "not allowed" or "cannot change" turn those rejections into
        // AlreadyDone rather than BusinessFailure.
        return ALREADY_DONE_MARKERS.any { flat.contains(it) }
    }

    private val ALREADY_DONE_MARKERS = listOf(
        "already", "alreadyconfirmed", "alreadyconfirmed", "finished", "delivered",
        "archiv", "invalid status", "cannot change", "not allowed",
        "alreadyonduty", "already_on_duty", "already on duty",
    )

    /** Ludzki komunikat z RpcResult — gdy error ma treść, używa jej; inaczej tag wyniku RPC albo kod HTTP. */
    fun failureMessage(res: ReposApiClient.RpcResult, action: MutationAction): String = res.error
        ?: ReposRpcResult.rpcResultTag(res.body)?.let { "Operacja nieudana: $it" }
        ?: "Operacja nieudana (HTTP ${res.httpStatus}) — ${action.labelPl}"

    private fun flatten(res: ReposApiClient.RpcResult): String = buildString {
        // With a null error the text starts with a space, e.g. " 409 already_on_duty".
        append(res.error ?: "").append(' ').append(res.httpStatus).append(' ')
        append(flattenBody(res.body))
    }

    private fun flattenBody(body: JsonElement?): String {
        // Bodies that are not objects contribute their whole JSON text, and a null body
        // contributes an empty string.
        val obj = body as? JsonObject ?: return body?.toString().orEmpty()
        val result = obj["result"]
        // result may be a plain string tag or an object that carries a "tag" field.
        val tag = when (result) {
            is JsonPrimitive -> result.contentOrNull
            is JsonObject -> (result["tag"] as? JsonPrimitive)?.contentOrNull
            else -> null
        }
        val msg = (result as? JsonObject)?.let {
            (it["msg"] as? JsonPrimitive)?.contentOrNull ?: (it["message"] as? JsonPrimitive)?.contentOrNull
        }
        // error is added as raw JSON text with its quotes and braces, which substring matching
        // tolerates.
        val err = obj["error"]
        return listOfNotNull(tag, msg, err?.toString()).joinToString(" ")
    }
}
