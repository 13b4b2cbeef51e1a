/*
 * Builds the Posnet protocol frames that print a non-fiscal receipt on form 41. The receipt
 * content comes from PosnetReceiptContent.build. The frames are a formstart, three header lines,
 * three lines per item (name, line total, quantity), a SUMA block and a formend. Every form field
 * is trimmed to a single line of at most 40 characters, and the builder throws when there are no
 * items or the total is not positive.
 */
package pl.raldavik.driver.data.fiscal.posnet

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Paragon niefiskalny Posnet (formularz 41).
 * Pola formularza przycinamy do 40 znaków.
 */
object PosnetNonFiscalReceiptBuilder {

    const val TEST_RECEIPT_NUMBER = "TEST"
    const val FORM_NUMBER = 41
    private const val MAX_FIELD = 40

    fun buildFrames(order: JsonObject?, fallbackTotalGrosze: Long): List<String> {
        val receipt = PosnetReceiptContent.build(order, fallbackTotalGrosze)
        if (receipt.lines.isEmpty() || receipt.totalGrosze <= 0L) {
            throw IllegalArgumentException("Brak pozycji paragonu")
        }
        val frames = mutableListOf<String>()
        frames += PosnetProtocol.encodeFrame(
            "formstart",
            "fn$FORM_NUMBER",
            "fh0",
        )
        // Line fl0 always carries the "TEST" text.
        frames += formLine(0, TEST_RECEIPT_NUMBER)
        frames += formLine(1, orderLabel(order))
        frames += formLine(2, "-")
        // At most 50 items are printed, giving up to 150 item frames. Items beyond that are left
        // out, but the SUMA total still covers them.
        receipt.lines.take(50).forEach { line ->
            frames += formLine(3, line.name)
            frames += formLine(4, formatPln(line.lineTotalGrosze))
            frames += formLine(5, PosnetReceiptBuilder.formatQuantity(line.quantity))
        }
        frames += formLine(3, "SUMA")
        frames += formLine(4, formatPln(receipt.totalGrosze))
        // The sum block reuses the item layout, so its quantity field gets a fixed "1".
        frames += formLine(5, "1")
        frames += PosnetProtocol.encodeFrame("formend", "fn$FORM_NUMBER")
        return frames
    }

    private fun formLine(fl: Int, text: String): String =
        PosnetProtocol.encodeFrame(
            "formline",
            "s1${sanitize(text)}",
            "fn$FORM_NUMBER",
            "fl$fl",
        )

    private fun orderLabel(order: JsonObject?): String {
        // The label prefers shortId, then id, then orderId; a blank id falls through to orderId.
        // For example, shortId "A12" gives "#A12".
        if (order == null) return TEST_RECEIPT_NUMBER
        val shortId = (order["shortId"] as? JsonPrimitive)?.contentOrNull?.trim()
        val id = (order["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            ?: (order["orderId"] as? JsonPrimitive)?.contentOrNull?.trim()
        return when {
            !shortId.isNullOrEmpty() -> "#$shortId"
            !id.isNullOrEmpty() -> "#$id"
            else -> TEST_RECEIPT_NUMBER
        }
    }

    private fun formatPln(grosze: Long): String =
        String.format(Locale.US, "%.2f", grosze / 100.0)

    private fun sanitize(raw: String): String {
        val cleaned = raw.trim()
            .replace('\t', ' ')
            .replace('\n', ' ')
            .replace('\r', ' ')
            .take(MAX_FIELD)
        // Text that is empty after trimming becomes "-", so no form line is sent empty.
        return cleaned.ifEmpty { "-" }
    }
}
