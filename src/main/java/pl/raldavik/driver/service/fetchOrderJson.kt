package pl.raldavik.driver.service

import kotlinx.serialization.json.JsonObject

import pl.raldavik.driver.util.OrderItemsFetcher
import pl.raldavik.driver.util.OrderItemsSummaryResolver

private suspend fun DriverSessionService.fetchOrderJson(
  token: String,
  item: FiscalQueue.Item,
): JsonObject? {
  // A non-numeric orderId returns null before any cache or REST lookup.
  val orderId = item.orderId.toLongOrNull() ?: return null
  // Prefer the cached WebSocket snapshot; fall back to REST.
  val ws = this.ws.cachedOrderSnapshot(item.orderId)?.takeIf { OrderItemsSummaryResolver.hasNonEmptyItems(it) }
  // The cached snapshot is used only when it has items and a fulfillment method.
  if (ws != null && hasFulfillmentMethod(ws)) return ws

  val target = OrderItemsFetcher.Target(
    orderId = orderId,
    restaurantId = item.restaurantId,
    accountId = item.accountId.takeIf { it > 0L },
  )
  // If REST returns null, the cached snapshot is the fallback, even without a fulfillment method.
  return OrderItemsFetcher.fetchOrderWithItems(api, token, target) ?: ws
}
