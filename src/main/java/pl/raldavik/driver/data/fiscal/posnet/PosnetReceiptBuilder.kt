/*
 * Turns an order into the ordered encoded frames of one receipt, taking lines, NIP, discount and
 * payment from PosnetReceiptContent.build. Amounts are integer grosze after two-letter field
 * prefixes, and the list ends with an scnt frame.
 */
package pl.raldavik.driver.data.fiscal.posnet

import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Kolejność ramek: trinit → trline → trnipset → trdiscntbill → trpayment → trend → ramka końcowa.
 */
object PosnetReceiptBuilder {

    fun buildFrames(order: JsonObject?, fallbackTotalGrosze: Long): List<String> {
        val c = PosnetReceiptContent.build(order, fallbackTotalGrosze)
        // Throws IllegalArgumentException when there are no lines or the total is not positive, so
        // no trinit is produced for an empty receipt.
        require(c.lines.isNotEmpty() && c.totalGrosze > 0) { "Brak pozycji paragonu" }

        val out = ArrayList<String>()
        out += PosnetProtocol.encodeFrame("trinit", "bm0")
        c.lines.forEach { line ->
            out += PosnetProtocol.encodeFrame(
                "trline",
                "na${line.name}",
                line.vatCode,
                "pr${line.unitPriceGrosze}",
                "il${formatQuantity(line.quantity)}",
                "wa${line.lineTotalGrosze}"
            )
        }
        c.buyerNip?.takeIf { it.isNotEmpty() }?.let { nip ->
            out += PosnetProtocol.encodeFrame("trnipset", "ni$nip", "dw1")
        }
        // A discount frame appears only for a positive amount; a null or blank name is replaced by
        // the fixed default.
        if (c.discountGrosze > 0) {
            val discountName = c.discountName?.takeIf { it.isNotBlank() } ?: "Program lojalnosciowy"
            out += PosnetProtocol.encodeFrame(
                "trdiscntbill",
                "rd1",
                "rw${c.discountGrosze}",
                "na$discountName"
            )
        }
        out += PosnetProtocol.encodeFrame("trpayment", c.paymentType, "wa${c.totalGrosze}")
        // The same total is sent in both the to and fp fields.
        out += PosnetProtocol.encodeFrame("trend", "to${c.totalGrosze}", "fp${c.totalGrosze}")
        out += PosnetProtocol.encodeFrame("scnt")
        return out
    }

    /**
     * Whole values print without decimals (2.0 → "2"). Others are rounded to three decimals and
     * stripped of trailing zeros, e.g. 1.5 → "1.500" → "1.5", and 0.1234 → "0.123".
     */
    fun formatQuantity(qty: Double): String =
        if (qty == qty.toLong().toDouble()) {
            qty.toLong().toString()
        } else {
            "%.3f".format(Locale.US, qty).trimEnd('0').trimEnd('.')
        }
}
