/*
 * A thin facade that forwards order parsing and VAT mapping to PosnetReceiptContent and holds the
 * payment-type and default VAT code strings used in Posnet frames.
 */
package pl.raldavik.driver.data.fiscal.posnet

import kotlinx.serialization.json.JsonObject

/**
 * Parser zamówienia → [PosnetReceiptContent.ReceiptOrder].
 */
object PosnetOrderParser {

    const val PAYMENT_CASH = "ty0"
    const val PAYMENT_CARD = "ty2"
    const val PAYMENT_TRANSFER = "ty8"
    const val PAYMENT_VOUCHER = "ty7"
    const val PAYMENT_OTHER = "ty6"

    const val DEFAULT_VAT_CODE = "vt1"

    fun parse(order: JsonObject?, fallbackTotalGrosze: Long): PosnetReceiptContent.ReceiptOrder =
        PosnetReceiptContent.build(order, fallbackTotalGrosze)

    fun mapVatToPosnet(raw: String?): String = PosnetReceiptContent.mapVatToPosnet(raw)
}
