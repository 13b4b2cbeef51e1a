/*
 * Merges partial live-query order updates into a caller-owned map of orders keyed by id and
 * reports which orders newly count as having a printed receipt. mergeUpdate first stores whole
 * order objects found under orders/order keys, then applies patches, reading both the optional
 * "update" object and "value". Every path ends in storeOrder. The caller's printedEmitted set
 * persists across calls, so each id is reported as newly printed at most once while that set is
 * kept.
 */
package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import pl.raldavik.driver.util.ReceiptResolver

/**
 * Scalanie częściowych aktualizacji live query zamówień z indeksem zamówień.
 */
internal object OrderLiveQueryMerge {

    data class Result(
        val changed: Boolean,
        val newlyPrintedOrderIds: List<String>,
    )

    fun mergeUpdate(
        ordersById: MutableMap<String, JsonObject>,
        printedEmitted: MutableSet<String>,
        root: JsonObject,
    ): Result {
        var changed = false
        val newlyPrinted = mutableListOf<String>()
        val value = root["value"] as? JsonObject ?: root
        val update = value["update"] as? JsonObject

        listOfNotNull(update?.get("orders"), value["orders"], update?.get("order"), value["order"]).forEach { el ->
            if (mergeOrderElements(ordersById, printedEmitted, newlyPrinted, el)) {
                changed = true
            }
        }

        /**
         * The update and value objects themselves are also patch candidates, so a bare object
         * carrying orderId or set is applied as one patch.
         */
        listOfNotNull(update?.get("patches"), value["patches"], update, value).forEach { el ->
            if (mergePatches(ordersById, printedEmitted, newlyPrinted, el)) {
                changed = true
            }
        }

        return Result(changed, newlyPrinted)
    }

    private fun mergeOrderElements(
        ordersById: MutableMap<String, JsonObject>,
        printedEmitted: MutableSet<String>,
        newlyPrinted: MutableList<String>,
        el: JsonElement,
    ): Boolean {
        var changed = false
        forEachOrderObject(el) { order ->
            val id = orderIdFrom(order) ?: return@forEachOrderObject
            if (storeOrder(ordersById, printedEmitted, newlyPrinted, id, order)) {
                changed = true
            }
        }
        return changed
    }

    private fun mergePatches(
        ordersById: MutableMap<String, JsonObject>,
        printedEmitted: MutableSet<String>,
        newlyPrinted: MutableList<String>,
        el: JsonElement,
    ): Boolean {
        when (el) {
            is JsonArray -> {
                var changed = false
                el.forEach { patchEl ->
                    val patch = patchEl as? JsonObject ?: return@forEach
                    if (applyPatch(ordersById, printedEmitted, newlyPrinted, patch)) changed = true
                }
                return changed
            }
            is JsonObject -> {
                // An object with orderId or set is a single patch; otherwise only its own
                // "patches" array is followed, and anything else yields false.
                if (el.containsKey("orderId") || el.containsKey("set")) {
                    return applyPatch(ordersById, printedEmitted, newlyPrinted, el)
                }
                val patches = el["patches"] as? JsonArray ?: return false
                return mergePatches(ordersById, printedEmitted, newlyPrinted, patches)
            }
            else -> return false
        }
    }

    private fun applyPatch(
        ordersById: MutableMap<String, JsonObject>,
        printedEmitted: MutableSet<String>,
        newlyPrinted: MutableList<String>,
        patch: JsonObject,
    ): Boolean {
        val id = orderIdFrom(patch) ?: return false
        // An unknown id starts from an empty object, so a patch can create an order.
        val existing = ordersById[id] ?: JsonObject(emptyMap())
        val set = patch["set"] as? JsonObject
        val merged = when {
            set != null -> mergeObjects(existing, set)
            patch["order"] is JsonObject -> mergeObjects(existing, patch["order"] as JsonObject)
            else -> mergeObjects(existing, patch)
        }
        return storeOrder(ordersById, printedEmitted, newlyPrinted, id, merged)
    }

    private fun storeOrder(
        ordersById: MutableMap<String, JsonObject>,
        printedEmitted: MutableSet<String>,
        newlyPrinted: MutableList<String>,
        orderId: String,
        order: JsonObject,
    ): Boolean {
        val prev = ordersById[orderId]
        // Both states are checked by wrapping the order as {"order": ...}; a missing previous
        // order counts as not printed.
        val prevPrinted = prev != null && ReceiptResolver.hasReceiptPrinted(JsonObject(mapOf("order" to prev)))
        ordersById[orderId] = order
        val nowPrinted = ReceiptResolver.hasReceiptPrinted(JsonObject(mapOf("order" to order)))
        // Only a not-printed to printed transition is reported, and printedEmitted.add returning
        // false suppresses ids reported in an earlier call.
        if (nowPrinted && !prevPrinted && printedEmitted.add(orderId)) {
            newlyPrinted.add(orderId)
        }
        // Every store counts as a change, even when the new object equals the old one.
        return true
    }

    /**
     * An empty overlay returns base unchanged. Other fields are replaced whole, except
     * receiptInfo, which is merged one level deeper when both sides are objects: base {a:1,b:2}
     * with overlay {b:3} gives {a:1,b:3}.
     */
    private fun mergeObjects(base: JsonObject, overlay: JsonObject): JsonObject {
        if (overlay.keys.isEmpty()) return base
        val out = base.toMutableMap()
        for ((key, value) in overlay) {
            val baseValue = out[key]
            if (key == "receiptInfo" && value is JsonObject && baseValue is JsonObject) {
                out[key] = mergeObjects(baseValue, value)
            } else {
                out[key] = value
            }
        }
        return JsonObject(out)
    }

    /**
     * Values wrapped in an "order" key are unwrapped. An object is one order if it has an order
     * key or an id; otherwise its values are scanned as a map of orders, keeping only those with
     * an id.
     */
    private fun forEachOrderObject(el: JsonElement, block: (JsonObject) -> Unit) {
        when (el) {
            is JsonArray -> el.forEach { item ->
                val obj = item as? JsonObject ?: return@forEach
                block((obj["order"] as? JsonObject) ?: obj)
            }
            is JsonObject -> {
                val order = el["order"] as? JsonObject
                if (order != null) {
                    block(order)
                    return
                }
                if (orderIdFrom(el) != null) {
                    block(el)
                    return
                }
                for (item in el.values) {
                    val obj = item as? JsonObject ?: continue
                    val nested = (obj["order"] as? JsonObject) ?: obj
                    if (orderIdFrom(nested) != null) block(nested)
                }
            }
            else -> {}
        }
    }

    /**
     * A numeric orderId, then a numeric id, is preferred as text; otherwise a trimmed non-empty id
     * string is used, so {"orderId":"42"} gives "42" and {"id":" ab "} gives "ab".
     */
    fun orderIdFrom(obj: JsonObject): String? {
        val numericId = obj.longField("orderId") ?: obj.longField("id")
        if (numericId != null) return numericId.toString()
        return obj.stringField("id")
    }

    private fun JsonObject.longField(key: String): Long? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
            ?: (this[key] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
}
