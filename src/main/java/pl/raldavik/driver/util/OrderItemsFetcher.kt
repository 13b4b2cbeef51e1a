/*
 * Fetches one order with its item lines from up to two sources: restaurant order details, then the
 * delivery job found by account and order id. A source's result is kept only when its call is ok
 * and the parsed order has non-empty items. The two results are combined by mergeFetchedOrders,
 * which lets OrderItemsRichness.preferOrder pick the richer one. A delivery-job body becomes an
 * order snapshot, either from the job's nested order or by rebuilding one around the job's items.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.raldavik.driver.data.fiscal.FiscalRpcParsers
import pl.raldavik.driver.data.repos.ReposApiClient

object OrderItemsFetcher {

    data class Target(
        val orderId: Long,
        val restaurantId: Long? = null,
        val accountId: Long? = null,
    )

    suspend fun fetchOrderWithItems(
        api: ReposApiClient,
        token: String,
        target: Target,
    ): JsonObject? {
        /**
         * A non-positive order id returns null before any API call.
         */
        if (target.orderId <= 0L) return null
        var merged: JsonObject? = null

        /**
         * A null or non-positive restaurantId skips this source, and a failed or item-less
         * response leaves merged null.
         */
        target.restaurantId?.takeIf { it > 0L }?.let { restaurantId ->
            val response = api.getOrderDetails(token, restaurantId, target.orderId)
            if (response.ok) {
                val order = FiscalRpcParsers.orderForFiscalPrint(response.body)
                if (order != null && OrderItemsSummaryResolver.hasNonEmptyItems(order)) {
                    merged = order
                }
            }
        }

        /**
         * This source runs second, so on a tie in preferOrder the restaurant order, passed first,
         * is kept.
         */
        target.accountId?.takeIf { it > 0L }?.let { accountId ->
            val job = api.getDeliveryJobDetailsByOrderId(token, accountId, target.orderId)
            if (job.ok) {
                orderSnapshotFromDeliveryJobBody(job.body)
                    ?.takeIf { OrderItemsSummaryResolver.hasNonEmptyItems(it) }
                    ?.let { merged = mergeFetchedOrders(merged, it) }
            }
        }

        return merged
    }

    /**
     * The fold starts from null, so the first kept candidate is taken as is, and each later one
     * must win preferOrder to replace it; for example, (null, job) gives job.
     */
    internal fun mergeFetchedOrders(vararg candidates: JsonObject?): JsonObject? =
        candidates
            .filterNotNull()
            .filter { OrderItemsSummaryResolver.hasNonEmptyItems(it) }
            .fold<JsonObject, JsonObject?>(null) { acc, next -> OrderItemsRichness.preferOrder(acc, next) }

    fun orderSnapshotFromDeliveryJobBody(body: JsonElement?): JsonObject? {
        val job = FiscalRpcParsers.deliveryJobFromBody(body) ?: return null
        return orderSnapshotFromDeliveryJob(job)
    }

    /**
     * Returns null when the job has no resolvable lines. The nested order is returned unchanged
     * when it already has items.
     */
    fun orderSnapshotFromDeliveryJob(job: JsonObject): JsonObject? {
        if (OrderItemsSummaryResolver.resolveLines(job).isEmpty()) return null
        val nestedOrder = job["order"] as? JsonObject
        if (OrderItemsSummaryResolver.hasNonEmptyItems(nestedOrder)) return nestedOrder
        val items = OrderItemsSummaryResolver.extractItemsArray(job) ?: return null
        // Rebuild the order from the nested one, swapping in the job's items
        return buildJsonObject {
            // The resolved id goes in first, so an "id" key from the nested order replaces it in
            // the builder's map.
            OrderRefResolver.resolvePrimary(job)?.orderId?.let { put("id", it) }
            nestedOrder?.forEach { (key, value) ->
                if (key != "items") put(key, value)
            }
            put("items", items)
        }
    }
}
