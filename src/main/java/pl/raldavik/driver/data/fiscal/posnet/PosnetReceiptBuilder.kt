package pl.raldavik.driver.data.fiscal.posnet

import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Kolejność ramek: trinit → trline → trnipset → trdiscntbill → trpayment → trend → ramka końcowa.
 */
object PosnetReceiptBuilder {

    fun buildFrames(order: JsonObject, fallbackTotalGrosze: Long): List<String> {
        val c = PosnetReceiptContent.build(order, fallbackTotalGrosze)
        require(c.lines.isNotEmpty() && c.totalGrosze > 0) { "Brak pozycji paragonu" }

        val out = ArrayList<String>()
        out += PosnetProtocol.encodeFrame("trinit", "")
        c.lines.forEach { line ->
            out += PosnetProtocol.encodeFrame(
                "trline",
                line.name,
                line.vatCode,
                line.unitPriceGrosze.toString(),
                formatQuantity(line.quantity),
                line.lineTotalGrosze.toString()
            )
        }
        c.buyerNip?.takeIf { it.isNotEmpty() }?.let { nip ->
            out += PosnetProtocol.encodeFrame("trnipset", nip, "")
        }
        if (c.discountGrosze > 0) {
            val discountName = c.discountName?.takeIf { it.isNotBlank() } ?: "Program lojalnosciowy"
            out += PosnetProtocol.encodeFrame(
                "trdiscntbill",
                "",
                c.discountGrosze.toString(),
                discountName
            )
        }
        out += PosnetProtocol.encodeFrame("trpayment", c.paymentType, c.totalGrosze.toString())
        out += PosnetProtocol.encodeFrame("trend", c.totalGrosze.toString(), c.totalGrosze.toString())
        out += PosnetProtocol.encodeFrame("")
        return out
    }

    fun formatQuantity(qty: Double): String =
        if (qty == qty.toLong().toDouble()) {
            qty.toLong().toString()
        } else {
            "".format(Locale.US, qty).trimEnd('0').trimEnd(*charArrayOf())
        }
}
