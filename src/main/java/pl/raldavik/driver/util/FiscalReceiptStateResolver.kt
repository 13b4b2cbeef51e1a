/*
 * Fetches a queued fiscal item's receipt state from REPOS. It tries the delivery job looked up by
 * account first and falls back to the restaurant's order details. Either source becomes one JSON
 * object, which ReceiptResolver reads into a FiscalReceiptState. Null means neither lookup gave a
 * parsable record.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import pl.raldavik.driver.data.fiscal.FiscalRpcParsers
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.service.FiscalQueue

object FiscalReceiptStateResolver {

    suspend fun resolve(
        api: ReposApiClient,
        token: String,
        item: FiscalQueue.Item,
    ): FiscalReceiptState? {
        // A non-numeric orderId ends the lookup with null before any call is made.
        val idLong = item.orderId.toLongOrNull() ?: return null
        // A zero or negative id skips that source.
        if (item.accountId > 0L) {
            val delivery = api.getDeliveryJobDetailsByOrderId(token, item.accountId, idLong)
            if (delivery.ok) {
                FiscalRpcParsers.deliveryJobFromBody(delivery.body)?.let { job ->
                    return stateFromJob(job)
                }
            }
        }
        if (item.restaurantId > 0L) {
            val detail = api.getOrderDetails(token, item.restaurantId, idLong)
            if (detail.ok) {
                FiscalRpcParsers.orderFromBody(detail.body)?.let { order ->
                    return stateFromJob(
                        buildJsonObject {
                            // Wraps the bare order under an "order" key before handing it to the
                            // same job-based reader.
                            put("order", order)
                        },
                    )
                }
            }
        }
        return null
    }

    private fun stateFromJob(job: JsonObject): FiscalReceiptState =
        FiscalReceiptState(
            needsRetry = ReceiptResolver.needsRetryPrepare(job),
            alreadyPrinted = ReceiptResolver.hasReceiptPrinted(job),
            receiptNumber = ReceiptResolver.receiptNumber(job),
            poisonedReceipt = ReceiptResolver.hasPoisonedReceiptInfo(job),
        )
}
