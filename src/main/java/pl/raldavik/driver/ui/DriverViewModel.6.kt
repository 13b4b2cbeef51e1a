package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.service.DriverSessionService

class DriverViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val store = SecureSessionStore(application)

    private val session: StateFlow<SessionSnapshot> = DriverSessionService.session

    private val api = ReposApiClient(
        uidProvider = { store.buildRequestUid() },
        tokenProvider = { store.authToken },
        onAuthFailure = { clearSessionAfterAuthFailure() },
        onRequestLog = { method, detail ->
            DriverSessionService.logDiagnostic("repos", method, detail)
        },
    )

    private val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
    private fun applyAutoPickIfNeeded(list: List<FiscalPrinterUi>) {
        // A manual pick with a valid id only syncs label and account from the list and never
        // switches to another printer, even if the id is no longer listed.
        if (store.fiscalPrinterManual && store.fiscalPrinterId > 0L) {
            list.find { it.id == store.fiscalPrinterId }?.let {
                store.fiscalPrinterLabel = it.name
                store.accountId = it.accountId
            }
            return
        }
        val pick = DriverViewModelLogic.pickFiscalPrinter(
            list,
            store.fiscalPrinterId,
            store.fiscalPrinterManual,
        ) ?: return
        assignFiscalPrinterId(pick.id)
        store.fiscalPrinterLabel = pick.name
        store.accountId = pick.accountId
    }

    private val _orderQrScannerOpen = MutableStateFlow(false)
    private val _qrScannedOrders = MutableStateFlow<List<DriverViewModelLogic.QrScannedOrder>>(emptyList())
    private val _qrScanFlash = MutableStateFlow<String?>(null)

    private suspend fun resolveFiscalPrinter(token: String, accountId: Long): String? {
        val res = withContext(Dispatchers.IO) {
            api.getPrintersForAccount(token, accountId)
        }
        val resolution = DriverViewModelLogic.resolveFiscalPrinter(res, accountId)
        // Zawsze złącz z bufora usługi — nie zastępuj listy stanem z getPrinters.
        if (resolution.printers.isNotEmpty()) {
            val buffered = DriverSessionService.getInstance()?.snapshotPrinters() ?: emptyList()
            val fromService = FiscalPrinterMapper.mergeLists(resolution.printers, buffered)
            // Merge in two steps: the API result is merged with the service buffer, then with the
            // list already shown, so printers known from earlier calls are not dropped when the
            // API returns fewer.
            val merged = FiscalPrinterMapper.mergeLists(_fiscalPrinters.value, fromService)
            _fiscalPrinters.value = merged
        }
        val chosen = resolution.printer
        // Auto-selection only applies when the driver has not picked a printer by hand; a manual
        // choice is never overwritten here.
        if (chosen != null && chosen.id > 0L && !store.fiscalPrinterManual) {
            store.accountId = accountId
            assignFiscalPrinterId(chosen.id)
            store.fiscalPrinterLabel = chosen.name
            return null
        }
        // With a manual choice, the stored account and label are refreshed from the merged list;
        // if that printer is absent, the resolution message is returned.
        if (store.fiscalPrinterManual && store.fiscalPrinterId > 0L) {
            val selected = _fiscalPrinters.value.find { it.id == store.fiscalPrinterId }
            if (selected != null) {
                store.accountId = selected.accountId
                store.fiscalPrinterLabel = selected.name
                return null
            }
        }
        return resolution.message
    }
    private suspend fun resolveFiscalPrinterForSession(token: String): String? {
        val snap = session.value
        val candidates = DriverViewModelLogic.fiscalAccountIdCandidates(
            store.accountId,
            snap.myTrips + snap.unassignedTrips,
        )
        // No account id from the store or the trips means no printer lookup can run, so the lookup
        // is skipped and a message is returned.
        if (candidates.isEmpty()) {
            return "Brak accountId z RePOS — sprawdź konto kierowcy w panelu"
        }
        var lastFail: String? = null
        for (aid in candidates) {
            lastFail = resolveFiscalPrinter(token, aid)
            // Stop at the first candidate account that yields a printer id; later candidates are
            // not tried, and the message from the last failed attempt is kept for the caller.
            if (store.fiscalPrinterId > 0L) return null
        }
        return lastFail ?: "Nie znaleziono drukarki fiskalnej (tablet w lokalu musi mieć claim Posnet)"
    }

    private fun tryPersistAuthFromResult(result: ReposApiClient.RpcResult): Boolean {
        val root = DriverViewModelLogic.rpcResultObject(result.body) ?: return false
        val token = root.stringField("authToken")
            ?: root["contents"]?.jsonObject?.stringField("authToken")
        // A result without a non-blank token persists nothing and returns false; other fields fall
        // back to 0 or null.
        if (token.isNullOrBlank()) return false
        // The staff id is searched at the root, under staffInfo, then under contents, in that
        // order; the first numeric value found wins.
        val staffId = root.longField("staffId")
            ?: root["staffInfo"]?.jsonObject?.longField("id")
            ?: root["staffInfo"]?.jsonObject?.longField("staffId")
            ?: root["contents"]?.jsonObject?.longField("staffId")
            ?: root["contents"]?.jsonObject?.get("staffInfo")?.jsonObject?.longField("id")
            ?: 0L
        val fullName = root["staffInfo"]?.jsonObject?.stringField("fullName")
            ?: root.stringField("fullName")
            ?: root["contents"]?.jsonObject?.stringField("fullName")
            ?: root["contents"]?.jsonObject?.get("staffInfo")?.jsonObject?.stringField("fullName")
        val accountId = DriverViewModelLogic.extractAccountId(result.body) ?: 0L
        store.persistAuthSession(token, staffId, fullName, accountId)
        persistReposTerminalId(result.body)
        return true
    }

    private fun JsonObject.stringField(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.longField(name: String): Long? =
        (this[name] as? JsonPrimitive)?.let { p ->
            p.contentOrNull?.toLongOrNull() ?: p.longOrNull
        }

    fun refreshLists() {
        viewModelScope.launch {
            // Uruchom usługę, jeśli jeszcze nie działa, i daj jej chwilę na start.
            if (DriverSessionService.getInstance() == null) {
                DriverSessionService.start(getApplication())
                // Gives a freshly started service a moment to register its instance; if it is
                // still null afterwards, printers are loaded directly with the stored token.
                kotlinx.coroutines.delay(400)
            }
            val service = DriverSessionService.getInstance()
            if (service != null) {
                service.refreshLists()
            } else {
                store.authToken?.takeIf { it.isNotBlank() }?.let { token ->
                    withContext(Dispatchers.IO) { loadFiscalPrinters(token) }
                }
            }
            // Runs after either refresh path so scanned orders are checked against the latest trip
            // lists.
            rematchQrScannedAgainstSession()
        }
    }

    fun openOrderQrScanner() {
        _orderQrScannerOpen.value = true
        // Opening or closing the scanner clears any pending flash message so a stale result is not
        // shown.
        _qrScanFlash.value = null
    }

    fun closeOrderQrScanner() {
        _orderQrScannerOpen.value = false
        _qrScanFlash.value = null
    }

    fun clearQrScannedOrders() {
        _qrScannedOrders.value = emptyList()
        _qrScanFlash.value = null
    }

    fun dismissQrScanFlash() {
        _qrScanFlash.value = null
    }
}
