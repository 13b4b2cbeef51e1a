/*
 * Recovers a missing fiscal total in grosze for a queued item from REPOS. It uses the same lookup
 * order, delivery job then order details, and OrderTotalResolver. A delivery job that parses but
 * yields no total still falls through to the order details.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.buildJsonObject
import pl.raldavik.driver.data.fiscal.FiscalRpcParsers
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.service.FiscalQueue

object FiscalTotalResolver {

    /** Dociągnij kwotę (w groszach) z REPOS. */
    suspend fun resolveMissingTotal(
        api: ReposApiClient,
        token: String,
        item: FiscalQueue.Item,
    ): Long? {
        val idLong = item.orderId.toLongOrNull() ?: return null
        if (item.accountId > 0L) {
            val delivery = api.getDeliveryJobDetailsByOrderId(token, item.accountId, idLong)
            if (delivery.ok) {
                FiscalRpcParsers.deliveryJobFromBody(delivery.body)?.let { job ->
                    OrderTotalResolver.resolveGroszeForFiscalPrepare(job)?.let { return it }
                }
            }
        }
        if (item.restaurantId > 0L) {
            val detail = api.getOrderDetails(token, item.restaurantId, idLong)
            if (detail.ok) {
                FiscalRpcParsers.orderFromBody(detail.body)?.let { order ->
                    OrderTotalResolver.resolveGroszeForFiscalPrepare(
                        buildJsonObject {
                            put("order", order)
                        },
                    )?.let { return it }
                }
            }
        }
        // Null when the orderId is non-numeric, both ids are non-positive, or no source gives a
        // total.
        return null
    }
}
