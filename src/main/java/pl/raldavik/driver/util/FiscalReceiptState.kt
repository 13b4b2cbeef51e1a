package pl.raldavik.driver.util

/** Stan paragonu z REPOS. */
data class FiscalReceiptState(
    val needsRetry: Boolean = false,
    val alreadyPrinted: Boolean = false,
    val receiptNumber: String? = null,
    val poisonedReceipt: Boolean = false,
)
