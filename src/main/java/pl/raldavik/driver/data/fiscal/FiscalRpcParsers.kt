/*
 * Pulls delivery-job and order objects out of RPC response bodies whose payload sits either at the
 * root or under a "result" object. orderForFiscalPrint builds on orderFromBody and, when the order
 * has no item objects, attaches an items array found next to it.
 */
package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import pl.raldavik.driver.util.ReposOrderItems

internal object FiscalRpcParsers {

    /**
     * Wyciąga obiekt deliveryJob z odpowiedzi (także opakowanej w result).
     */
    fun deliveryJobFromBody(body: JsonElement?): JsonObject? {
        val root = body as? JsonObject ?: return null
        // When "result" is missing or not an object, the root itself is searched, so wrapped and
        // unwrapped bodies give the same answer.
        val result = (root["result"] as? JsonObject) ?: root
        val jobWrapper = result["deliveryJobDetails"] as? JsonObject
        // Candidates are tried in order and the first JSON object wins; a body with both
        // deliveryJob and contents returns deliveryJob.
        return firstObject(
            result["deliveryJob"],
            result["job"],
            jobWrapper?.get("job"),
            result["contents"],
        )
    }

    /**
     * Wyciąga obiekt order z odpowiedzi (także opakowanej w result).
     *
     * Obsługiwane kształty: [result].order, [result].orderDetails.order, [result].contents.
     */
    fun orderFromBody(body: JsonElement?): JsonObject? {
        val root = body as? JsonObject ?: return null
        val result = (root["result"] as? JsonObject) ?: root
        return firstObject(
            result["order"],
            (result["orderDetails"] as? JsonObject)?.get("order"),
            result["contents"],
        )
    }

    /**
     * Order gotowy na paragon: najlepiej order.items; gdy ich brak, dołącza items leżące obok order.
     */
    fun orderForFiscalPrint(body: JsonElement?): JsonObject? {
        val root = body as? JsonObject ?: return null
        val result = root["result"] as? JsonObject ?: root
        val order = orderFromBody(body) ?: return null
        if (ReposOrderItems.hasItemObjects(order)) return order
        // Without a non-empty sibling array the order is returned unchanged, possibly still
        // without items.
        val siblingItems = findSiblingItems(result) ?: return order
        return mergeItems(order, siblingItems)
    }

    private fun findSiblingItems(result: JsonObject): JsonArray? {
        val fromResult = result["items"] as? JsonArray
        val orderDetails = result["orderDetails"] as? JsonObject
        val fromOrderDetails = orderDetails?.get("items") as? JsonArray
        // result.items is preferred over orderDetails.items, but an empty array is skipped, so an
        // empty result.items falls through to orderDetails.items.
        return listOfNotNull(fromResult, fromOrderDetails).firstOrNull { it.isNotEmpty() }
    }

    /**
     * Copies every order field except items and then writes the given array, so an existing items
     * value is replaced, not combined.
     */
    private fun mergeItems(order: JsonObject, items: JsonArray): JsonObject =
        buildJsonObject {
            order.forEach { (key, value) ->
                if (key != "items") put(key, value)
            }
            put("items", items)
        }

    private fun firstObject(vararg candidates: JsonElement?): JsonObject? {
        for (candidate in candidates) {
            if (candidate is JsonObject) return candidate
        }
        return null
    }
}
