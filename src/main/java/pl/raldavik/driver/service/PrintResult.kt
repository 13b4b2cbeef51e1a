package pl.raldavik.driver.service

import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.data.fiscal.posnet.PosnetFiscalPrintResult

/**
 * Drukuje paragon zamówienia na Posnet (albo przez override), zapisując kolejne kroki
 * do trace i do postępu kolejki.
 */
internal suspend fun FiscalQueue.printResult(
    posnetHost: String,
    orderJson: JsonObject?,
    totalGrosze: Long,
    nonFiscal: Boolean,
    item: FiscalQueue.Item,
    progressLabel: String,
    traceLines: MutableList<String>,
    index: Int,
    total: Int,
): PosnetFiscalPrintResult {
    // With an override set, the printer is never called, so no progress or trace lines are
    // produced.
    return posnetPrintOverride?.invoke(posnetHost, orderJson, totalGrosze)
        ?: posnetPrinter.printReceipt(
            posnetHost,
            orderJson,
            totalGrosze,
            { cancelRequested.get() },
            nonFiscal,
            { sent, max, status, label, currentAck ->
                val step = when (status) {
                    "init" -> "init"
                    "scnt" -> "scnt"
                    "line" -> "line"
                    "close" -> "close"
                    "payment", "payment_fallback_cash" -> "payment"
                    else -> "init"
                }
                // Unknown statuses map to step "init" but keep their raw text, e.g. "Label [foo
                // 2/5]".
                val statusLabel = when (status) {
                    "payment" -> "Płatność na Posnet… ${item.orderId}"
                    "payment_fallback_cash" -> "Płatność ty0 (fallback)… ${item.orderId}"
                    "scnt" -> "Odczyt numeru paragonu… ${item.orderId}"
                    "line" -> if (label != null) {
                        "$label (${sent}/${max})… ${item.orderId}"
                    } else {
                        "Drukuję pozycje (${sent}/${max})… ${item.orderId}"
                    }
                    "close" -> "Zamykanie paragonu… ${item.orderId}"
                    else -> "$progressLabel [$status ${sent}/${max}]"
                }
                // The ack goes only into the trace, never into the progress status.
                val traceMessage = if (currentAck.isNullOrBlank()) statusLabel else "$statusLabel | ack=$currentAck"
                appendTraceLine(traceLines, step, traceMessage)
                setProgress(
                    current = index,
                    total = total,
                    label = statusLabel,
                    stage = step,
                )
            },
        )
}
