package pl.raldavik.driver.data.fiscal

/**
 * Flat, ID-keyed fiscal printer representation consumed by the POSNET cards.
 *
 * - [id] is the restaurant's printer id.
 * - [operatedTerminalId] is the terminal id of an operator claim, if any.
 */
data class FiscalPrinterUi(
    val id: Long,
    val accountId: Long,
    val name: String,
    val kind: String?,
    val model: String?,
    val isFiscal: Boolean,
    val networkAddress: String?,
    val hasVenueClaim: Boolean,
    val operatedTerminalId: Long?,
    val remoteEligible: Boolean,
    /** Human-facing status label. */
    val statusLabel: String,
)
