/*
 * Adds up product quantities by name across the selected jobs' summary lines. It writes them back
 * as one "Name xN" line per product, in first-seen order.
 */
package pl.raldavik.driver.util

import kotlin.math.abs
import kotlin.math.roundToLong
import pl.raldavik.driver.data.model.DeliveryJobUi

/**
 * Merges product summary lines ("Name xN") across multiple jobs.
 */
object SelectedJobsCategorySummary {

    /**
     * The lazy name group and the end anchor make the last " x<number>" the quantity, with either
     * a dot or a comma as the decimal mark.
     */
    private val lineRegex = Regex("^(.+?)\\s+x(\\d+(?:[.,]\\d+)?)$")

    fun aggregate(jobs: List<DeliveryJobUi>): List<String> {
        val qtyByName = linkedMapOf<String, Double>()
        for (job in jobs) {
            for (line in job.productSummaryLines) {
                val match = lineRegex.matchEntire(line.trim()) ?: continue
                val name = match.groupValues[1].trim()
                if (name.isEmpty()) continue
                val qty = match.groupValues[2].replace(',', '.').toDoubleOrNull() ?: continue
                if (qty <= 0) continue
                // Names must match exactly, so "Pizza x2" plus "Pizza x1,5" merges to 3.5 under
                // Pizza.
                qtyByName[name] = (qtyByName[name] ?: 0.0) + qty
            }
        }
        return qtyByName.map { (name, qty) -> "$name x${formatQuantity(qty)}" }
    }

    private fun formatQuantity(qty: Double): String {
        val rounded = qty.roundToLong()
        // Whole totals print without decimals. Other totals are truncated, not rounded, to two
        // decimals with a comma, so 3.5 prints as 3,5 and 1.239 as 1,23. The 1e-9 keeps values
        // like 1.15 from landing just under their two-decimal form.
        return if (abs(qty - rounded) < 1e-9) {
            rounded.toString()
        } else {
            ((qty * 100 + 1e-9).toLong() / 100.0).toString().replace('.', ',')
        }
    }
}
