package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Payment method hint (raw, for StatusLabels.payment) and the amount still to collect in PLN,
 * read from a job, its deliveryRef / order / orders[], or from a bare order object.
 */
object PaymentMethodResolver {
    /**
     * Order matters: the first key holding usable text wins, so paymentMethod is preferred over a
     * bare payment field.
     */
    private val methodKeys = listOf("paymentMethod", "paymentType", "payment_method", "payment")
    private val dueKeys = listOf("paymentDue", "amountDue", "amountToCollect", "toPay")

    /**
     * Every method key is tried on the job before deliveryRef, order and each orders[] entry. The
     * first non-blank string wins; with none found the result is null.
     */
    fun resolveFromJob(job: JsonObject): String? {
        for (source in sources(job)) {
            for (key in methodKeys) {
                source[key].methodText()?.let { return it }
            }
        }
        return null
    }

    /**
     * In each source the flat due keys come before the nested payment object. "12,50" reads as
     * 12.5 because the comma is turned into a dot.
     */
    fun resolveDueFromJob(job: JsonObject): Double? {
        for (source in sources(job)) {
            for (key in dueKeys) {
                source[key].plnValue()?.let { return it }
            }
            (source["payment"] as? JsonObject)?.let { payment ->
                for (key in listOf("due", "amountDue", "amount")) {
                    payment[key].plnValue()?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * The order is the job, deliveryRef, order, then orders[] in array order. Entries that aren't
     * objects are skipped.
     */
    private fun sources(job: JsonObject): List<JsonObject> = buildList {
        add(job)
        (job["deliveryRef"] as? JsonObject)?.let(::add)
        (job["order"] as? JsonObject)?.let(::add)
        (job["orders"] as? JsonArray)?.forEach { el -> (el as? JsonObject)?.let(::add) }
    }

    /** A string, or a tagged / nested object ({tag}, {method}, {type}, {name}). */
    private fun JsonElement?.methodText(): String? = when (this) {
        is JsonPrimitive -> if (isString) contentOrNull?.trim()?.takeIf { it.isNotEmpty() } else null
        is JsonObject -> listOf("tag", "method", "type", "name").firstNotNullOfOrNull { this[it].methodText() }
        else -> null
    }

    /** A number or numeric string in PLN, or {amount|value|contents} holding one. */
    private fun JsonElement?.plnValue(): Double? = when (this) {
        is JsonPrimitive -> contentOrNull?.trim()?.replace(',', '.')?.toDoubleOrNull()
        is JsonObject -> listOf("amount", "value", "contents").firstNotNullOfOrNull { this[it].plnValue() }
        else -> null
    }
}
