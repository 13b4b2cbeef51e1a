package pl.raldavik.driver.data.repos

import pl.raldavik.driver.util.OrderItemsFetcher

/**
 * Requests snapshots for all target order IDs in one call.
 */
internal suspend fun ReposWsClient.fetchRaldavikSnapshots(
    targets: List<OrderItemsFetcher.Target>,
) = raldavikApi.fetchOrderItems(targets.map { it.orderId })
