/*
 * Finds an order's line-item array under one of several known keys. It flattens any nested arrays
 * into a single list of item objects, and lets callers skip items marked deleted.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Extracts order line items from order JSON (item arrays may be nested). */
object ReposOrderItems {
    fun findItemsArray(order: JsonObject?): JsonArray? {
        if (order == null) return null
        val candidates = listOf(
            order["items"],
            order["orderItems"],
            (order["cart"] as? JsonObject)?.get("items"),
            (order["contents"] as? JsonObject)?.get("items"),
        )
        // Only a non-empty array counts, so an empty items array falls through to orderItems, then
        // cart.items, then contents.items.
        return candidates.firstOrNull { it is JsonArray && it.isNotEmpty() } as? JsonArray
    }

    fun hasItemObjects(order: JsonObject?): Boolean {
        val arr = findItemsArray(order) ?: return false
        return flattenItemElements(arr).any { !isDeleted(it) }
    }

    fun flattenItemElements(items: JsonArray): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        for (el in items) {
            walk(out, el)
        }
        return out
    }

    /**
     * Walks depth-first and keeps the source order; primitives and nulls inside the arrays are
     * dropped.
     */
    private fun walk(out: MutableList<JsonObject>, el: JsonElement) {
        when (el) {
            is JsonObject -> out += el
            is JsonArray -> for (child in el) walk(out, child)
            else -> Unit
        }
    }

    fun isDeleted(item: JsonObject): Boolean {
        val deletedAt = item["deletedAt"] ?: return false
        // An absent or JSON null deletedAt means the item is live; any other value, even false,
        // marks it deleted.
        return deletedAt !is JsonNull
    }
}
