package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Wykrywa zmiany polityki lokalizacji (uprawnienie / GPS) między checkami
 * [PermissionGpsGate] i emituje Business event przez [DriverErrorReporter].
 */
object LocationPolicyMonitor {

    // null = ten proces jeszcze nie ma punktu odniesienia (pierwszy check). Po kolejnych
    // checkach trzymamy OSTATNIO ZAOBSERWOWANY stan — przejście = stan między sąsiednimi
    // obserwacjami różny.
    @Volatile private var lastFineLocation: Boolean? = null
    @Volatile private var lastLocationEnabled: Boolean? = null

    /**
     * Wywołaj z każdego źródła uruchomienia checka. Porównuje z OSTATNIM zaobserwowanym stanem
     * i zgłasza Business event tylko gdy faktycznie doszło do pogorszenia, ustawiając `canRequestAuth=true`.
     */
    fun onStatusChecked(status: PermissionGpsGate.Status, reporter: DriverErrorReporter) {
        // Both previous values are read before being overwritten, so the transition is judged
        // against the prior check rather than against the current one.
        val prevFine = lastFineLocation
        val prevEnabled = lastLocationEnabled
        // Aktualizuj stan PRZED emisją — następny check liczy dalej.
        lastFineLocation = status.fineLocation
        lastLocationEnabled = status.locationEnabled
        // Empty on the first check and when nothing went from true to false, so an unchanged or
        // improved state reports nothing.
        for (event in eventsForTransition(prevFine, prevEnabled, status)) {
            reporter.report(
                category = "location_disabled",
                severity = "warn",
                message = event.message,
                errorCode = event.errorCode,
                context = buildContext(status),
                justification = event.errorCode,
                canRequestAuth = true,
            )
        }
    }

    /**
     * errorCode doubles as the justification passed to the reporter.
     */
    data class PolicyEvent(val errorCode: String, val message: String)

    /**
     * Czysta decyzja przejścia. Brak obu poprzednich wartości = pierwszy odczyt (baseline, bez alertu).
     */
    internal fun eventsForTransition(
        prevFine: Boolean?, prevEnabled: Boolean?, status: PermissionGpsGate.Status,
    ): List<PolicyEvent> {
        /**
         * The baseline is skipped only when both values are null; once one check has run, both are
         * set together.
         */
        if (prevFine == null && prevEnabled == null) return emptyList()
        val out = mutableListOf<PolicyEvent>()
        /**
         * Only a true-to-false change counts, so a permission that was never granted does not
         * raise an event. Both events can appear in one check.
         */
        if (prevFine == true && !status.fineLocation) {
            out += PolicyEvent(
                errorCode = "location_permission_revoked",
                message = "Kierowca cofnął uprawnienie lokalizacji aplikacji",
            )
        }
        if (prevEnabled == true && !status.locationEnabled) {
            out += PolicyEvent(
                errorCode = "gps_turned_off",
                message = "Kierowca wyłączył lokalizację w ustawieniach systemu",
            )
        }
        return out
    }

    /** Reset stanu dla testów jednostkowych. */
    internal fun resetForTests() {
        // Clearing both fields makes the next check a fresh baseline with no alert.
        lastFineLocation = null
        lastLocationEnabled = null
    }

    private fun buildContext(status: PermissionGpsGate.Status): JsonObject = buildJsonObject {
        put("fineLocation", JsonPrimitive(status.fineLocation))
        // backgroundLocation goes into the context only and never triggers an event itself.
        put("backgroundLocation", JsonPrimitive(status.backgroundLocation))
        put("locationEnabled", JsonPrimitive(status.locationEnabled))
    }
}
