package pl.raldavik.driver.ui

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.repos.ReposRpcResult
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.FiscalQueue
import pl.raldavik.driver.service.UpdateManager
import pl.raldavik.driver.util.DriverEnv
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.NetworkMonitor

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var store: SecureSessionStore
    private lateinit var updates: UpdateManager
    private lateinit var errorReporter: DriverErrorReporter

    private val _updateManifest = MutableStateFlow<VersionManifest?>(null)
    private val _updateMessage = MutableStateFlow("")
    private val _updateDownloadProgress = MutableStateFlow<Int?>(null)
    private val _updateNeedsInstallPermission = MutableStateFlow(false)
    private var updateDownloadInFlight = false
    private var installIntentLauncher: ((Intent) -> Unit)? = null

    private val _loginError = MutableStateFlow<String?>(null)
    private val _busy = MutableStateFlow(false)
    private val _busyLabel = MutableStateFlow<String?>(null)
    private val _fiscalSetupMessage = MutableStateFlow("")
    private val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var fiscalPrinters: StateFlow<List<FiscalPrinterUi>>
    private lateinit var wifiEnabled: StateFlow<Boolean>

    fun deleteFiscalPrinter(printerId: Long) {
        val printer = _fiscalPrinters.value.firstOrNull { it.id == printerId } ?: return
        val token = store.authToken ?: run {
            val msg = "Brak sesji — zaloguj się ponownie"
            _fiscalSetupMessage.value = msg
            reportFiscalSetupError(msg, "fiscal_no_session")
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Usuwanie drukarki…"
            // A printer row without a positive accountId falls back to the account stored for the
            // session.
            val accountIdForDelete = printer.accountId.takeIf { it > 0 } ?: store.accountId
            val result = withContext(Dispatchers.IO) {
                deleteFiscalPrinterRes(
                    baseUrl = DriverEnv.resolvePortalBaseUrl(store.portalBaseUrl),
                    token = token,
                    accountId = accountIdForDelete,
                    printerId = printerId
                )
            }
            // A request counts as done only when the HTTP call succeeded and the RPC body does not
            // carry a failure tag. A 2xx reply can still hold an RPC error.
            if (result.ok && !ReposRpcResult.isFailure(result.body)) {
                // Deleting the printer that is currently chosen clears the choice. It is also set
                // to manual and auto-register is skipped, so the refresh below cannot re-add or
                // re-pick a printer by itself.
                if (store.fiscalPrinterId == printerId) {
                    assignFiscalPrinterId(0L)
                    store.fiscalPrinterLabel = null
                    store.fiscalPrinterManual = true
                    store.fiscalSkipAutoRegister = true
                }
                // Auto-register and auto-pick are turned off so that the printer just deleted is
                // not picked straight back.
                refreshFiscalPrinterList(showBusy = false, allowAutoRegister = false, allowAutoPick = false)
                _busy.value = false
                _busyLabel.value = null
                _fiscalSetupMessage.value = "Usunięto ${printer.name}"
            } else {
                _busy.value = false
                _busyLabel.value = null
                val rpcTag = ReposRpcResult.rpcResultTag(result.body)
                val msg = when {
                    // The RPC tag is preferred over the transport error, and the HTTP status is
                    // the last fallback. The method name stays in the message, so
                    // fiscalSetupErrorCode maps it to fiscal_delete_printer_failed.
                    rpcTag != null -> "DeletePrinterRequest: $rpcTag"
                    !result.error.isNullOrBlank() -> result.error
                    else -> "DeletePrinterRequest nieudane (HTTP ${result.httpStatus})"
                }
                _fiscalSetupMessage.value = msg
                reportFiscalSetupError(
                    message = msg,
                    errorCode = "fiscal_delete_printer_failed",
                    extra = mapOf(
                        "rpcMethod" to "DeletePrinterRequest",
                        "httpStatus" to result.httpStatus.toString(),
                        "printerId" to printerId.toString()
                    )
                )
            }
        }
    }

    private fun updateFiscalSetupMessage(printerError: String?) {
        val message = when {
            printerError != null -> printerError
            store.fiscalPrinterId > 0L -> {
                val printer = _fiscalPrinters.value.find { it.id == store.fiscalPrinterId }
                if (printer != null) {
                    "Gotowe: ${printer.name} — ${printer.statusLabel}"
                } else {
                    "Gotowe: ${fiscalPrinterSummary} (IP: ${fiscalPosnetIp})"
                }
            }
            else -> "Nie znaleziono drukarki fiskalnej — dodaj Posnet (IP) poniżej"
        }
        _fiscalSetupMessage.value = message
        if (printerError != null) {
            reportFiscalSetupError(
                message = printerError,
                errorCode = fiscalSetupErrorCode(printerError)
            )
        } else if (store.fiscalPrinterId <= 0L && message.startsWith("Nie znaleziono drukarki")) {
            reportFiscalSetupError(
                message = message,
                errorCode = "fiscal_printer_not_found"
            )
        }
    }

    /**
     * The checks are substring tests run in order, so the first match wins. For example, a message
     * that holds both "sesji" and "GetPrintersForAccount" maps to fiscal_no_session. The order
     * must be kept in step with the messages this class builds.
     */
    private fun fiscalSetupErrorCode(message: String): String = when {
        // The pattern uses U+2011, a non-breaking hyphen, so a message spelled with a plain "-"
        // will not match it.
        message.contains("Wi\u2011Fi", ignoreCase = true) -> "fiscal_wifi_required"
        message.contains("sesji", ignoreCase = true) -> "fiscal_no_session"
        message.contains("accountId", ignoreCase = true) -> "fiscal_no_account_id"
        message.contains("GetPrintersForAccount", ignoreCase = true) ->
            "fiscal_get_printers_failed"
        message.contains("DeletePrinterRequest", ignoreCase = true) ->
            "fiscal_delete_printer_failed"
        message.contains("AddPrinterRequest", ignoreCase = true) -> "fiscal_add_printer_failed"
        message.contains("nie udało się odczytać ID", ignoreCase = true) ->
            "fiscal_printer_id_missing"
        else -> "fiscal_setup_failed"
    }

    private fun reportFiscalSetupError(
        message: String,
        errorCode: String,
        extra: Map<String, String> = emptyMap()
    ) {
        errorReporter.report(
            category = "fiscal",
            severity = "warn",
            message = message,
            errorCode = errorCode,
            context = DriverErrorSanitizer.buildContext(
                extra + mapOf(
                    "fiscalPrinterId" to store.fiscalPrinterId.toString(),
                    "accountId" to store.accountId.toString()
                )
            )
        )
    }

    fun bootstrapFiscalConfig(showBusy: Boolean = true) {
        refreshFiscalPrinterList(showBusy = showBusy, allowAutoRegister = false)
    }

    val accountIdSummary: String
        get() = if (store.accountId > 0L) {
            store.accountId.toString()
        } else {
            "Brak — odśwież konfigurację"
        }

    val fiscalPrinterSummary: String
        get() {
            // A configured Posnet IP wins over a registered printer id when building the summary.
            val posnetIp = store.fiscalPosnetIp?.trim().orEmpty()
            if (posnetIp.isNotEmpty()) {
                return "Posnet $posnetIp (TCP z telefonu)"
            }
            if (store.fiscalPrinterId > 0L) {
                return store.fiscalPrinterLabel?.takeIf { it.isNotBlank() }
                    ?: "Drukarka #${store.fiscalPrinterId}"
            }
            return "Brak IP Posnet — ustaw w ustawieniach"
        }

    val canFiscalize: Boolean
        get() = DriverViewModelLogic.canFiscalize(
            wifiEnabled = networkMonitor.isWifiEnabled(),
            accountId = store.accountId,
            fiscalPrinterId = store.fiscalPrinterId,
            hasPosnetIp = store.fiscalPosnetIpOrDefault("192.168.1.30").isNotEmpty(),
            printers = _fiscalPrinters.value
        )

    /**
     * This is the Compose-aware version of canFiscalize. It recomposes when Wi-Fi state or the
     * printer list changes, but accountId, fiscalPrinterId and the IP are read once per
     * recomposition.
     */
    @Composable
    fun collectCanFiscalize(): Boolean {
        val wifi by wifiEnabled.collectAsStateWithLifecycle()
        val printers by fiscalPrinters.collectAsStateWithLifecycle()
        return DriverViewModelLogic.canFiscalize(
            wifiEnabled = wifi,
            accountId = accountId,
            fiscalPrinterId = fiscalPrinterId,
            hasPosnetIp = !fiscalPosnetIp.orEmpty().trim().isEmpty(),
            printers = printers
        )
    }

    private fun enqueueFiscalBatch(targets: List<FiscalTarget>, accountId: Long) {
        // If the session service is not running, the batch is dropped and no error is shown.
        val service = DriverSessionService.instance ?: return
        val queue = service.fiscalQueue()
        val busyIds = queue.busyOrderIds.value
        // Orders already being fiscalized are skipped.
        val items = targets.mapNotNull { t ->
            val idStr = t.orderId.toString()
            // Matching uses the string form of orderId, because busyOrderIds holds the same
            // strings that are sent as orderLocalId.
            if (idStr in busyIds) {
                null
            } else {
                FiscalQueue.Item(
                    orderLocalId = idStr,
                    restaurantId = t.restaurantId,
                    totalGrosze = t.totalGrosze,
                    forcePrepare = t.retryPrepare || t.forceReprint,
                    forceReprint = t.forceReprint,
                    accountId = accountId
                )
            }
        }
        if (items.isEmpty()) {
            // When every target was filtered out because it is already in the queue, this returns
            // quietly. The error below shows only when nothing usable was passed in.
            if (targets.isNotEmpty() && busyIds.isNotEmpty()) return
            _loginError.value = "Brak poprawnych numerów zamówień do fiskalizacji"
            return
        }
        queue.enqueue(items)
    }

    fun installUpdate() {
        startUpdateDownload()
    }

    fun startUpdateDownload() {
        val manifest = _updateManifest.value ?: return
        // This is a plain field, not a flow. It is set only inside the launched coroutine, so two
        // calls made before that coroutine starts can both get past this check.
        if (updateDownloadInFlight) return
        // A non-null progress above zero means an earlier download got past its start, so a
        // repeated tap does nothing. The flag is reset to null on NeedsInstallPermission or Error,
        // which allows a retry, but it stays set after Success.
        if ((_updateDownloadProgress.value ?: 0) > 0) return
        val launcher = installIntentLauncher
        // The installer needs an Activity to start the install intent. Without an attached
        // launcher the download is never begun.
        if (launcher == null) {
            _updateMessage.value = "Nie można uruchomić instalatora (brak Activity)."
            return
        }
        viewModelScope.launch {
            updateDownloadInFlight = true
            _updateNeedsInstallPermission.value = false
            _updateDownloadProgress.value = 0
            _busy.value = true
            _busyLabel.value = "Pobieranie aktualizacji…"
            when (val result = updates.downloadAndInstall(
                manifest = manifest,
                onProgress = { percent -> _updateDownloadProgress.value = percent },
                startInstallIntent = launcher
            )) {
                is UpdateManager.DownloadInstallResult.Success ->
                    _updateMessage.value = "Potwierdź instalację na ekranie systemowym."
                is UpdateManager.DownloadInstallResult.NeedsInstallPermission -> {
                    _updateNeedsInstallPermission.value = true
                    _updateMessage.value = result.message
                    _updateDownloadProgress.value = null
                }
                is UpdateManager.DownloadInstallResult.Error -> {
                    _updateMessage.value = result.message
                    _updateDownloadProgress.value = null
                }
            }
            _busy.value = false
            _busyLabel.value = null
            // This is cleared only after downloadAndInstall returns. A download that throws leaves
            // the flag set and the busy overlay shown.
            updateDownloadInFlight = false
        }
    }

    private fun enqueueMutation(action: MutationAction) {
        enqueueMutations(listOf(action))
    }

}
