/*
 * Pulls optional customer remarks and a VAT number out of a loosely structured job JSON object. It
 * searches candidate objects in order: the job itself, its "order", each object in "orders", and,
 * for remarks only, "destination". Inside each object it tries a fixed key list and returns the
 * first non-blank trimmed primitive it finds.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object CustomerExtrasResolver {
    private val remarkKeys = listOf("customerRemarks", "customerNote", "remarks", "note")
    private val vatKeys = listOf("vatId", "vat_id", "nip", "companyVatId")

    fun remarks(job: JsonObject): String? {
        for (source in remarkSources(job)) {
            for (key in remarkKeys) {
                source[key].textValue()?.let { return it }
            }
        }
        return null
    }

    fun vatId(job: JsonObject): String? {
        for (source in vatSources(job)) {
            for (key in vatKeys) {
                // A value is accepted only if it holds at least ten digits anywhere, so "PL
                // 123-456-78-90" passes, while a shorter value is skipped and the search moves on.
                val v = source[key].textValue()?.takeIf { isPlausibleNip(it) }
                if (v != null) return v
            }
        }
        return null
    }

    private fun remarkSources(job: JsonObject): List<JsonObject> = buildList {
        add(job)
        (job["order"] as? JsonObject)?.let { add(it) }
        (job["orders"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.forEach { add(it) }
        (job["destination"] as? JsonObject)?.let { add(it) }
    }

    private fun vatSources(job: JsonObject): List<JsonObject> = buildList {
        add(job)
        (job["order"] as? JsonObject)?.let { add(it) }
        (job["orders"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.forEach { add(it) }
    }

    /**
     * Arrays, objects, JSON null and whitespace-only strings all give null.
     */
    private fun JsonElement?.textValue(): String? =
        (this as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    private fun isPlausibleNip(raw: String): Boolean = raw.filter { it.isDigit() }.length >= 10
}
