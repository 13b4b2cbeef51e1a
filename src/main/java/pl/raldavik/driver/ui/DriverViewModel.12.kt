package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer

class DriverViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val MSG_SESSION_SERVICE_GONE = "Brak sesji — nie udało się zapisać operacji do kolejki"
    }

    private val store = SecureSessionStore(application)
    private val errorReporter = DriverErrorReporter.get()

    private val _loginError = MutableStateFlow<String?>(null)

    private val _busy = MutableStateFlow(false)

    private val _busyLabel = MutableStateFlow<String?>(null)

    private val _focusTripId = MutableStateFlow<String?>(null)

    private val session: StateFlow<SessionSnapshot> = DriverSessionHolder.state

    /** Przekazuje mutacje do kolejki w [DriverSessionService]; nie czeka na ich wynik. */
    private fun enqueueMutations(actions: List<MutationAction>) {
        if (actions.isEmpty()) return
        // Fast path: when the service instance already exists the actions are handed over at once
        // and no coroutine is started.
        DriverSessionService.instance?.enqueueMutations(actions)?.let { return }
        // Brak instancji → wymuś start usługi i ponów po pojawieniu się instancji (do 20 prób co 100 ms).
        DriverSessionService.start(getApplication())
        viewModelScope.launch {
            repeat(20) {
                DriverSessionService.instance?.let { it.enqueueMutations(actions); return@launch }
                delay(100)
            }
            // Reached only after all 20 checks, about 2 seconds, found no service instance; the
            // actions are dropped and the user sees the queue message in the login error flow.
            _loginError.value = MSG_SESSION_SERVICE_GONE
            errorReporter.report(
                category = "mutation_queue",
                severity = "error",
                message = "Mutation enqueue failed — session service missing",
                errorCode = "mutation_enqueue_no_service"
            )
        }
    }

    /**
     * Fire-and-forget wrapper over runMutation; the result is discarded and failures surface only
     * through the login error flow.
     */
    private fun mutate(label: String, block: suspend (String, Long) -> ReposApiClient.RpcResult) {
        viewModelScope.launch {
            runMutation(label, block)
        }
    }

    /** Ten sam flow co [mutate], ale zwraca wynik; bez tokenu sesji zwraca null. */
    private suspend fun runMutation(label: String, block: suspend (String, Long) -> ReposApiClient.RpcResult): ReposApiClient.RpcResult? {
        // Without a token nothing is marked busy and nothing is reported; callers get null.
        val base = store.authToken ?: return null
        val staffId = store.staffId
        _busy.value = true
        _busyLabel.value = label
        DriverSessionService.instance?.setMutation(true, label)
        // The block gets the auth token and staff id and runs on the IO dispatcher, so it may
        // block on network calls.
        val result = withContext(Dispatchers.IO) { block(base, staffId) }
        // Busy state is cleared only after the block returns; if the block throws, these resets
        // and the service notification never run.
        _busy.value = false
        _busyLabel.value = null
        DriverSessionService.instance?.setMutation(false, null)
        if (!result.ok) {
            // When the result carries no error text, the HTTP status fills the message, e.g.
            // status 500 gives "Operacja nieudana (błąd HTTP 500)".
            val userMessage = result.error ?: "Operacja nieudana (błąd HTTP ${result.httpStatus})"
            _loginError.value = userMessage
            errorReporter.report(
                category = "mutation",
                severity = "warn",
                message = userMessage,
                errorCode = "mutation_failed",
                context = DriverErrorSanitizer.buildContext(
                    mapOf(
                        "mutationLabel" to label,
                        "httpStatus" to result.httpStatus.toString(),
                    ),
                ),
            )
        }
        return result
    }

    /** Zgłasza nieudane logowanie do instrumentacji. */
    private fun reportLoginFailure(errorCode: String, message: String) {
        errorReporter.report(
            category = "session",
            severity = "warn",
            message = message,
            errorCode = errorCode,
        )
    }

    /** Po przypisaniu zleceń: ustawia [_focusTripId] na trip z podpowiedzi, z odpowiedzi RPC albo z odświeżonej listy tripów. */
    private suspend fun focusTripAfterAssign(jobIds: List<String>, tripIdHint: String? = null, rpcBody: JsonElement? = null) {
        // 1) Szybka ścieżka: trip podany wprost albo zwrócony przez RPC.
        val hintTid = tripIdHint?.trim()?.takeIf { it.isNotEmpty() }
        // A blank or whitespace-only hint is treated as absent and falls through to the RPC body.
        if (hintTid != null) {
            _focusTripId.value = hintTid
            return
        }

        val rpcTripId = DriverViewModelLogic.extractTripIdFromRpc(rpcBody)
        if (rpcTripId != null) {
            _focusTripId.value = rpcTripId
            return
        }
        // 2) Szukaj tripu z tymi zleceniami, odświeżając listy przez sesję (do 20 prób co 300 ms).
        val wanted = jobIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()

        // Each round checks the current trips first and only then asks the service for a refresh,
        // so up to about 6 seconds pass before the final check.
        repeat(20) {
            val found = DriverViewModelLogic.findTripIdForJobs(session.value.myTrips, wanted)
            if (found != null) {
                _focusTripId.value = found
                return
            }
            // When the service instance is absent no refresh is requested, yet the loop still
            // waits and rechecks.
            DriverSessionService.instance?.refreshLists()
            delay(300)
        }

        // 3) Ostatnia próba po wyczerpaniu ponowień.
        val finalFound = DriverViewModelLogic.findTripIdForJobs(session.value.myTrips, wanted)

        // If no trip is found, the focused trip keeps its previous value.
        if (finalFound != null) {
            _focusTripId.value = finalFound
        }
    }

    private suspend fun tryAutoRegisterFiscalPrinterAtSavedIp(token: String): String? = null

    fun setFiscalTestNonFiscalPrints(enabled: Boolean) {}

    /** Zamówienie do fiskalizacji. */
    private data class FiscalTarget(
        val orderId: Long,
        val restaurantId: Long,
        val totalGrosze: Long? = null,
        val retryPrepare: Boolean = false,
        val forceReprint: Boolean = false,
    )

    enum class Screen { Permissions, UpdateRequired, Login, Home }
}
