/*
 * Works out the amount to collect for a delivery job, in grosze. Both public resolvers walk the
 * job's order objects and return the first amount any of them yields. If none does, they convert
 * the PLN payment due from PaymentMethodResolver through ReposMoney. The fiscal-prepare variant
 * reads each order in a fixed order: a successful receipt's "total", then "totalGrosze", then the
 * PLN fields.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Ładunki dostawy — kwota do pobrania.
 */
object OrderTotalResolver {

    fun resolveGroszeFromJob(job: JsonObject): Long? {
        for (order in collectOrderObjects(job)) {
            ReposMoney.resolveOrderTotalGrosze(order)?.let { return it }
        }
        return ReposMoney.paymentDuePlnToGrosze(PaymentMethodResolver.resolveDueFromJob(job))
    }

    /** Total paragonu w prepare. */
    fun resolveGroszeForFiscalPrepare(job: JsonObject): Long? {
        for (order in collectOrderObjects(job)) {
            resolveGroszeForFiscalPrepareFromOrder(order)?.let { return it }
        }
        return ReposMoney.paymentDuePlnToGrosze(PaymentMethodResolver.resolveDueFromJob(job))
    }

    private fun resolveGroszeForFiscalPrepareFromOrder(order: JsonObject): Long? {
        (order["receiptInfo"] as? JsonObject)
            ?.takeIf(ReceiptResolver::isSuccessfulReceiptInfo)
            ?.let { receiptInfo ->
                ReposMoney.fromGroszeField(receiptInfo["total"])?.let { return it }
            }
        with(ReposMoney) { order.amountFromGroszeKey("totalGrosze") }?.let { return it }
        // The PLN fields are tried in this order, and the first one ReposMoney can read is used.
        for (key in listOf("restaurantTotal", "customerTotal", "total", "value")) {
            ReposMoney.fromPlnField(order[key])?.let { return it }
        }
        return null
    }

    fun resolveGroszeFromPaymentDuePln(paymentDuePln: Double?): Long? =
        ReposMoney.paymentDuePlnToGrosze(paymentDuePln)

    private fun collectOrderObjects(job: JsonObject): List<JsonObject> {
        // The set drops structurally equal objects, so an order repeated in "order" and "orders"
        // is read only once, in insertion order.
        val out = LinkedHashSet<JsonObject>()
        (job["order"] as? JsonObject)?.let(out::add)
        (job["orders"] as? JsonArray)?.forEach { item ->
            (item as? JsonObject)?.let(out::add)
        }
        // With neither "order" nor "orders", the job itself is read as the order, so its top-level
        // fields are used.
        if (out.isEmpty()) out.add(job)
        return out.toList()
    }
}
