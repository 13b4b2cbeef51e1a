/*
 * Turns a job JSON object into order IDs paired with optional short display labels. resolveAll
 * gathers candidate order objects in a fixed order: "deliveryRef" first, then the "orders" items
 * or the single "order". It keys them by ID in a LinkedHashMap, so the output keeps first-seen
 * order with no duplicate IDs. When no nested object yields an ID, it reads the job's own
 * "orderId" and "shortId". resolvePrimary takes the first result, and the two label helpers format
 * a label as a chip text or a "#" prefix.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object OrderRefResolver {

    data class OrderRef(
        val orderId: Long,
        val displayLabel: String?,
    )

    fun resolvePrimary(job: JsonObject): OrderRef? = resolveAll(job).firstOrNull()

    fun shortOrderIdPrefix(label: String?): String? =
        shortOrderIdChipLabel(label)?.let { "#$it" }

    /**
     * Trims, strips one leading "#", then trims again: " #A12 " gives "A12", while "#" alone gives
     * null because the second emptiness check catches it.
     */
    fun shortOrderIdChipLabel(label: String?): String? =
        label?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.removePrefix("#")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun resolveAll(job: JsonObject): List<OrderRef> {
        val orderObjects = buildList {
            (job["deliveryRef"] as? JsonObject)?.let(::add)
            // A missing or empty "orders" array falls back to the single "order" object.
            (job["orders"] as? JsonArray)?.takeIf { it.isNotEmpty() }?.forEach { item ->
                (item as? JsonObject)?.let(::add)
            } ?: (job["order"] as? JsonObject)?.let(::add)
        }
        val byId = LinkedHashMap<Long, OrderRef>()
        for (obj in orderObjects) {
            val orderId = extractOrderId(obj) ?: continue
            val label = extractShortOrderId(obj)
            val existing = byId[orderId]
            if (existing == null) {
                byId[orderId] = OrderRef(orderId, label)
            } else if (existing.displayLabel.isNullOrBlank() && !label.isNullOrBlank()) {
                byId[orderId] = OrderRef(orderId, label)
            }
        }
        if (byId.isEmpty()) {
            // This runs only when no nested object produced a usable ID.
            asLongOrNull(job["orderId"])?.let { id ->
                byId[id] = OrderRef(id, asStringOrNull(job["shortId"]))
            }
        }
        return byId.values.toList()
    }

    private fun extractOrderId(obj: JsonObject): Long? {
        val id = asLongOrNull(obj["id"])
            ?: asLongOrNull(obj["orderId"])
            ?: (obj["order_id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
        // Zero or negative IDs count as absent, so resolveAll skips that object entirely.
        return id?.takeIf { it > 0 }
    }

    private fun extractShortOrderId(obj: JsonObject): String? {
        // Keys are tried in this order, and the first value that is non-blank after trimming is
        // returned.
        for (key in listOf(
            "shortOrderId",
            "short_order_id",
            "shortId",
            "short_id",
            "displayedId",
            "displayId",
            "number",
            "code",
        )) {
            asStringOrNull(obj[key])?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun asStringOrNull(el: JsonElement?): String? =
        (el as? JsonPrimitive)?.contentOrNull

    private fun asLongOrNull(el: JsonElement?): Long? {
        val p = el as? JsonPrimitive ?: return null
        // String content is parsed first, so both a quoted "42" and a bare 42 yield 42.
        return p.contentOrNull?.toLongOrNull() ?: p.longOrNull
    }
}
