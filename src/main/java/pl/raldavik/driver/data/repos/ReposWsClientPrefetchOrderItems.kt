package pl.raldavik.driver.data.repos

import android.util.Log
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.util.OrderItemsFetcher
import pl.raldavik.driver.util.OrderItemsRichness
import pl.raldavik.driver.util.OrderItemsSummaryResolver

/**
 * Returns the order ID as a string paired with the order JSON, or null when neither a snapshot nor
 * a fetch yields one. The semaphore bounds concurrent prefetches and is released in finally even
 * if a fetch throws.
 */
internal suspend fun ReposWsClient.prefetchOrderItems(
    semaphore: Semaphore,
    target: OrderItemsFetcher.Target,
    raldavikSnapshots: Map<Long, JsonObject>,
    token: String,
): Pair<String, JsonObject>? {
    semaphore.acquire()
    try {
        val key = target.orderId.toString()
        // Attempts per order accumulate across calls: the first stores 1 and each later call adds
        // 1.
        orderItemsPrefetchAttempts.merge(key, 1) { a, b -> a + b }
        var enriched = raldavikSnapshots[target.orderId]
        val summaryLines = if (enriched != null) {
            OrderItemsSummaryResolver.resolveLines(JsonObject(mapOf("order" to enriched)), enriched)
        } else {
            emptyList()
        }
        // Fall back to the Repos API when there is no snapshot or it lacks size details.
        val needsRepos = enriched == null || OrderItemsRichness.summaryNeedsSizeEnrichment(summaryLines)
        if (needsRepos) {
            val fetched = OrderItemsFetcher.fetchOrderWithItems(api, token, target)
            enriched = OrderItemsFetcher.mergeFetchedOrders(enriched, fetched)
        }
        if (enriched == null) {
            Log.w(
                "ReposWs",
                "Prefetch items failed orderId=${target.orderId} restaurantId=${target.restaurantId} " +
                    "accountId=${target.accountId} attempt=${orderItemsPrefetchAttempts[key]}",
            )
            return null
        }
        val lines = OrderItemsSummaryResolver.resolveLines(
            JsonObject(mapOf("order" to enriched)),
            enriched,
        )
        Log.i(
            "ReposWs",
            "Prefetch items ok orderId=${target.orderId} attempt=${orderItemsPrefetchAttempts[key]} " +
                "lines=${lines.joinToString()}",
        )
        return key to enriched
    } finally {
        semaphore.release()
    }
}
