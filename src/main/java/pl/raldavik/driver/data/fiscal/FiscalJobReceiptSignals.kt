package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.util.OrderRefResolver
import pl.raldavik.driver.util.ReceiptResolver

/**
 * Receipt-related signals derived from fiscal jobs.
 */
object FiscalJobReceiptSignals {

    /** `orderId` values from jobs that report a receipt was printed. */
    fun printedOrderIds(jobs: Iterable<JsonObject>): List<String> =
        jobs.mapNotNull { job ->
            if (ReceiptResolver.hasReceiptPrinted(job)) {
                // Jobs that report a printed receipt but have no resolvable primary order ref are
                // dropped rather than giving a null entry.
                OrderRefResolver.resolvePrimary(job)?.orderId?.toString()
            } else null
        }
}
