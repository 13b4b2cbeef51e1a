/*
 * Outcome of one print job for an order, with an optional message.
 */
package pl.raldavik.driver.data.fiscal

data class PrintJobEvent(
    val orderId: String,
    val success: Boolean,
    val message: String?,
)
