package pl.raldavik.driver.service

import kotlinx.coroutines.CompletableDeferred

/**
 * Czeka na potwierdzenie wydruku drugiego paragonu.
 */
internal suspend fun awaitSecondaryReceiptConfirmation(
    deferred: CompletableDeferred<Boolean>,
): Boolean {
    // Suspends until the deferred is completed; cancelling the calling coroutine abandons the
    // wait.
    return deferred.await()
}
