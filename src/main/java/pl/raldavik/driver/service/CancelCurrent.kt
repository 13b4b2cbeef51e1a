package pl.raldavik.driver.service

import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer

/**
 * Anuluje bieżącą fiskalizację. Gdy nie trwa sesja druku, a host Posnet jest znany,
 * wysyła osobny cancel do drukarki (błędy są ignorowane), po czym raportuje anulowanie.
 */
internal suspend fun FiscalQueue.cancelCurrent(posnetHost: String, printSessionActive: Boolean) {
    // An empty host means there is no printer to reach, and an active print session skips the
    // separate cancel.
    val standaloneCancel = posnetHost.isNotEmpty() && (!printSessionActive)
    if (standaloneCancel) {
        standaloneCancelAttempts.incrementAndGet()
        // Cancel failures are swallowed so the report below is always sent.
        runCatching {
            // When the override is set, it replaces the printer call entirely.
            standaloneCancelOverride?.invoke(posnetHost) ?: posnetPrinter.cancelTransaction(posnetHost)
        }
    }
    errorReporter.report(
        category = "fiscal",
        severity = "info",
        message = "Fiscalization cancelled by user",
        errorCode = "fiscal_posnet_cancelled",
        context = DriverErrorSanitizer.buildContext(
            mapOf(
                "posnetHost" to posnetHost,
                "printSessionActive" to printSessionActive.toString(),
                "standaloneCancel" to standaloneCancel.toString(),
            )
        ),
        retryable = true,
    )
}
