/*
 * Holds one delivery job's display state as an immutable value. Its derived members read only its
 * own fields plus a TripUi passed in. Status checks compare text ignoring case, and whether a
 * terminal status can be marked depends on both the job and its trip.
 */
package pl.raldavik.driver.data.model

data class DeliveryJobUi(
    val id: String,
    val status: String,
    val address: String,
    val orderLabel: String?,
    val fiscalOrderId: Long? = null,
    val restaurantId: Long? = null,
    val fiscalTotalGrosze: Long? = null,
    val needsReceiptRetry: Boolean = false,
    val tripId: String?,
    val paymentHint: String?,
    val paymentDueAmount: Double? = null,
    val isFinished: Boolean,
    val activityEpochMs: Long = 0L,
    val deliveryTimeEpochMs: Long? = null,
    val deliveryAtExactTime: Boolean = false,
    val deliveredAtEpochMs: Long? = null,
    val customerPhone: String? = null,
    /** Współrzędne dostawy do nawigacji; null jeśli brak. */
    val navigationLat: Double? = null,
    val navigationLon: Double? = null,
    val hasReceipt: Boolean = false,
    val customerRemarks: String? = null,
    val customerVatId: String? = null,
    /** Skrócone linie produktów. */
    val productSummaryLines: List<String> = emptyList(),
    /** Pełne pozycje produktów. */
    val productDetailLines: List<String> = emptyList(),
) {
    /**
     * True when either the remarks or the VAT id holds non-whitespace text.
     */
    val hasCustomerExtras: Boolean
        get() = !customerRemarks.isNullOrBlank() || !customerVatId.isNullOrBlank()

    fun isInDelivery(): Boolean {
        // Normalises so that "In_Delivery", " in_delivery " and "INDELIVERY" all match.
        val s = status.trim().lowercase().replace("_", "")
        return s == "indelivery"
    }

    /**
     * Unlike isInDelivery, this does not trim, so " Delivered" gives false.
     */
    val isDelivered: Boolean get() = status.equals("Delivered", ignoreCase = true)

    fun canMarkDelivered(trip: TripUi): Boolean = canMarkTerminalStatus(trip)

    /**
     * True only while the job is unfinished and the given trip is in progress.
     */
    fun canMarkTerminalStatus(trip: TripUi): Boolean =
        !isFinished && trip.isInProgress

    /** Zamówienie ma id fiskalne, ale bez paragonu. */
    val needsFiscalReceipt: Boolean get() = fiscalOrderId != null && !hasReceipt
}
