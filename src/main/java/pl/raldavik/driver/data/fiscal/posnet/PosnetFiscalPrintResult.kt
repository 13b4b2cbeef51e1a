/*
 * Outcome of a Posnet fiscal print: a success flag, the receipt number, error details, the failing
 * phase and frame position, and cancellation.
 */
package pl.raldavik.driver.data.fiscal.posnet

data class PosnetFiscalPrintResult(
    val success: Boolean,
    val receiptNumber: String? = null,
    val error: String? = null,
    val cancelled: Boolean = false,
    val failedPhase: String? = null,
    val frameIndex: Int? = null,
    val frameCount: Int? = null,
    val rawResponseSnippet: String? = null,
    val errorCode: Int? = null,
)
