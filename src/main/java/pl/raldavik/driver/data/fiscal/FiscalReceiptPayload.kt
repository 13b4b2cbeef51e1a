/*
 * Builds the JSON bodies for setOrderReceiptInfo in a Posnet print flow in two forms. The prepare
 * form has a null number and preparedOnly true, and the finalize form carries the receipt number
 * and preparedOnly false. Both receiptInfo objects share printerType POSNET, a Paper receiptType
 * tag, the total in grosze, a null url and a printedAt timestamp. The outer wrappers add
 * restaurantId, orderId and a retry flag.
 */
package pl.raldavik.driver.data.fiscal

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `setOrderReceiptInfo` body shapes used by the Posnet fiscal print flow.
 */
object FiscalReceiptPayload {

    const val PRINTER_TYPE_POSNET = "POSNET"
    const val RECEIPT_TYPE_PAPER = "Paper"

    fun receiptPreparedAt(now: Instant = Instant.now()): String =
        now.truncatedTo(ChronoUnit.MILLIS).toString()

    /** Pre-print lock: no receipt number yet, `preparedOnly = true`. */
    fun prepareReceiptInfo(totalGrosze: Long, preparedAt: Instant = Instant.now()): JsonObject =
        buildJsonObject {
            put("number", JsonNull)
            put("preparedOnly", true)
            put("printedAt", receiptPreparedAt(preparedAt))
            put("printerType", PRINTER_TYPE_POSNET)
            put("receiptType", buildJsonObject { put("tag", RECEIPT_TYPE_PAPER) })
            // Written exactly as passed, with no unit conversion or range check.
            put("total", totalGrosze)
            put("url", JsonNull)
        }

    fun finalizeReceiptInfo(
        totalGrosze: Long,
        receiptNumber: String,
        preparedAt: Instant = Instant.now(),
    ): JsonObject =
        buildJsonObject {
            put("number", receiptNumber)
            put("preparedOnly", false)
            // printedAt takes the preparedAt parameter, which defaults to the time of this call. A
            // finalize body therefore differs from the prepare timestamp unless the caller passes
            // the same instant.
            put("printedAt", receiptPreparedAt(preparedAt))
            put("printerType", PRINTER_TYPE_POSNET)
            put("receiptType", buildJsonObject { put("tag", RECEIPT_TYPE_PAPER) })
            put("total", totalGrosze)
            put("url", JsonNull)
        }

    fun setOrderReceiptInfo(
        restaurantId: Long,
        orderId: Long,
        totalGrosze: Long,
        retry: Boolean = false,
        preparedAt: Instant = Instant.now(),
    ): JsonObject =
        buildJsonObject {
            put("restaurantId", restaurantId)
            put("orderId", orderId)
            put("receiptInfo", prepareReceiptInfo(totalGrosze, preparedAt))
            // Only the prepare wrapper lets the caller set retry.
            put("retry", retry)
        }

    fun setOrderReceiptInfoFinalize(
        restaurantId: Long,
        orderId: Long,
        totalGrosze: Long,
        receiptNumber: String,
        preparedAt: Instant = Instant.now(),
    ): JsonObject =
        buildJsonObject {
            put("restaurantId", restaurantId)
            put("orderId", orderId)
            put("receiptInfo", finalizeReceiptInfo(totalGrosze, receiptNumber, preparedAt))
            // The finalize wrapper always sends retry false.
            put("retry", false)
        }
}
