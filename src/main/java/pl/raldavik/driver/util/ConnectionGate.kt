/*
 * Turns the device network flag, the server ConnectionState and the cached session into a
 * ConnectionGateUi. A lost network is checked first, then each server state in turn. Whenever
 * hasCachedWorkData is true, the result does not block and has empty text, so the driver keeps
 * working on cached data while the mode still records the condition. Only without cached data does
 * the gate block, showing a Polish title and message with either a retry button or a spinner.
 */
package pl.raldavik.driver.util

import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot

/** Resolves the connection gate shown for the current network and server connection state. */
object ConnectionGate {

    fun resolve(
        networkOnline: Boolean,
        connection: ConnectionState,
        session: SessionSnapshot = SessionSnapshot(),
    ): ConnectionGateUi {
        val hasData = hasCachedWorkData(session)
        if (!networkOnline) {
            // In this positional form the gate does not block, the title and message are empty,
            // and neither retry nor spinner is shown.
            if (hasData) return ConnectionGateUi(false, ConnectionGateMode.NoInternet, "", "", false, false)
            return ConnectionGateUi(
                blocksWork = true,
                mode = ConnectionGateMode.NoInternet,
                title = "Brak internetu",
                message = "Sprawdź Wi‑Fi lub dane mobilne. Bez internetu aplikacja nie może połączyć się z serwerem RePOS.",
                showRetry = true,
                showSpinner = false,
            )
        }
        return when (connection) {
            ConnectionState.Online -> {
                // Syncing blocks only for an on-duty driver with nothing cached; off duty, the
                // call falls through to the non-blocking Online gate.
                if (isWaitingForInitialData(session) && !hasData) {
                    ConnectionGateUi(
                        blocksWork = true,
                        mode = ConnectionGateMode.Syncing,
                        title = "Synchronizacja z RePOS…",
                        message = "Pobieramy kursy i dostawy. To zwykle trwa kilka sekund.",
                        showRetry = false,
                        showSpinner = true,
                        useHeroBackground = true,
                    )
                } else {
                    ConnectionGateUi(false, ConnectionGateMode.Online, "", "", false, false)
                }
            }
            ConnectionState.Connecting -> {
                if (hasData) {
                    ConnectionGateUi(false, ConnectionGateMode.Connecting, "", "", false, false)
                } else {
                    // Connecting shows a spinner with no retry, because it is waiting for
                    // progress; the failure states below offer retry instead.
                    ConnectionGateUi(
                        blocksWork = true,
                        mode = ConnectionGateMode.Connecting,
                        title = "Łączenie z RePOS…",
                        message = "Synchronizujemy kursy i dostawy. To zwykle trwa kilka sekund.",
                        showRetry = false,
                        showSpinner = true,
                        useHeroBackground = true,
                    )
                }
            }
            ConnectionState.Offline -> {
                if (hasData) {
                    ConnectionGateUi(false, ConnectionGateMode.ServerOffline, "", "", false, false)
                } else {
                    ConnectionGateUi(
                        blocksWork = true,
                        mode = ConnectionGateMode.ServerOffline,
                        title = "Brak połączenia z serwerem",
                        message = "Nie udało się połączyć z RePOS. Sprawdź, czy tablet w lokalu działa, i spróbuj ponownie.",
                        showRetry = true,
                        showSpinner = false,
                    )
                }
            }
            ConnectionState.Degraded -> {
                if (hasData) {
                    ConnectionGateUi(false, ConnectionGateMode.Unstable, "", "", false, false)
                } else {
                    ConnectionGateUi(
                        blocksWork = true,
                        mode = ConnectionGateMode.Unstable,
                        title = "Połączenie niestabilne",
                        message = "Połączenie z RePOS jest chwilowo niestabilne. Poczekaj chwilę lub spróbuj ponownie.",
                        showRetry = true,
                        showSpinner = false,
                    )
                }
            }
            // UpdateRequired never blocks here and reports Online, so this gate does not handle
            // that state.
            ConnectionState.UpdateRequired -> ConnectionGateUi(false, ConnectionGateMode.Online, "", "", false, false)
        }
    }

    /**
     * Pending mutations count as cached work: with every list empty but pendingMutationCount at 1,
     * the gate will not block.
     */
    fun hasCachedWorkData(session: SessionSnapshot): Boolean =
        session.hasDeliveryData ||
            (!session.myTrips.isEmpty() || session.unassignedJobs.isNotEmpty() ||
                session.unassignedTrips.isNotEmpty() || session.pendingMutationCount > 0)

    /**
     * True only for an on-duty driver with no cached work data, which is the one case that chooses
     * the Syncing gate.
     */
    private fun isWaitingForInitialData(session: SessionSnapshot): Boolean {
        if (!session.onDuty) return false
        if (hasCachedWorkData(session)) return false
        return session.myTrips.isEmpty() &&
            session.unassignedJobs.isEmpty() &&
            session.unassignedTrips.isEmpty()
    }
}
