package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.NetworkMonitor
import pl.raldavik.driver.util.PosnetConnectionTester

// Fiscal printer part of DriverViewModel: testing the Posnet connection,
// refreshing and selecting fiscal printers. Members it uses from elsewhere in the class:
//   val fiscalPosnetIp: String
//   fun reconcileCachedPrinter(fiscalPrinters: List<FiscalPrinterUi>)
//   suspend fun resolveStaffInfo()
//   suspend fun loadPrintersFromRpc(token: String): List<FiscalPrinterUi>
//   fun updateFiscalSetupMessage(printerError: String?)
//   fun reportFiscalSetupError(message: String, code: String, map: Map<String, String>? = null)
//   private fun assignFiscalPrinterId(id: Long)
//   private class FiscalTarget(orderId: Long, restaurantId: Long, totalGrosze: Long, needsRetry: Boolean, flag: Boolean)
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val store = SecureSessionStore(application)
    private val errorReporter = DriverErrorReporter.get()
    private val networkMonitor = NetworkMonitor(application)
    private val _busy = MutableStateFlow(false)
    private val _busyLabel = MutableStateFlow<String?>(null)
    private val _fiscalSetupMessage = MutableStateFlow("")
    private val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
    private val session: StateFlow<SessionSnapshot> = MutableStateFlow(SessionSnapshot())

    /**
     * Order labels that parse neither as a number nor via normalizeOrderId are dropped, as are
     * orders with no matching job or a non-positive restaurant id; the result can therefore be
     * shorter than the input.
     */
    private fun resolveFiscalTargets(orderLabels: List<String>): List<FiscalTarget> {
        val allJobs = buildList {
            // Jobs are gathered from my trips, then unassigned trips, then unassigned jobs; find
            // takes the first match, so on duplicate fiscal order ids this order decides which job
            // wins.
            session.value.myTrips.forEach { addAll(it.jobs) }
            session.value.unassignedTrips.forEach { addAll(it.jobs) }
            addAll(session.value.unassignedJobs)
        }
        return orderLabels.mapNotNull { raw ->
            val cleaned = raw.trim()
            val orderId = cleaned.toLongOrNull()
                ?: DriverViewModelLogic.normalizeOrderId(cleaned)?.toLongOrNull()
                ?: return@mapNotNull null
            val job = allJobs.find { it.fiscalOrderId == orderId }
            val restaurantId = job?.restaurantId?.takeIf { it > 0 } ?: return@mapNotNull null
            FiscalTarget(
                orderId = orderId,
                restaurantId = restaurantId,
                totalGrosze = job.fiscalTotalGrosze,
                needsRetry = job.needsReceiptRetry
            )
        }
    }

    fun testFiscalPrinterConnection() {
        if (!networkMonitor.isWifiEnabled) {
            _fiscalSetupMessage.value =
                "Włącz Wi‑Fi lokalu, żeby testować połączenie z Posnet (LAN)."
            reportFiscalSetupError(_fiscalSetupMessage.value, "fiscal_wifi_required")
            return
        }
        val token = store.authToken
        if (token == null) {
            _fiscalSetupMessage.value = "Brak sesji — zaloguj się ponownie"
            reportFiscalSetupError(_fiscalSetupMessage.value, "fiscal_no_session")
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Sprawdzanie połączenia…"
            resolveStaffInfo()
            val rpcPrinters = loadPrintersFromRpc(token)
            // The service may not be running; then only the RPC list is merged with an empty
            // cache.
            val cachedPrinters = DriverSessionService.instance?.snapshotPrinters().orEmpty()
            val merged = FiscalPrinterMapper.mergeLists(rpcPrinters, cachedPrinters)
            _fiscalPrinters.value = merged
            // The merged list is published before the cached selection is reconciled against it,
            // so both see the same printers.
            reconcileCachedPrinter(merged)

            // Prefer the printer whose id matches the stored selection; otherwise fall back to the
            // first fiscal printer in the merged list, so a stale or never-set stored id still
            // yields a target.
            val selected = merged.find { it.id == store.fiscalPrinterId }
                ?: merged.find { it.isFiscal }
            // A printer address that is null or only whitespace counts as missing, so the stored
            // Posnet IP (or its default) is used instead.
            val host = selected?.networkAddress?.trim()?.takeIf { it.isNotEmpty() }
                ?: store.fiscalPosnetIpOrDefault("192.168.1.30")
            // The busy flag and label are cleared here because this early return skips the reset
            // at the end of the coroutine; without it the UI would stay busy.
            if (host.isBlank()) {
                _busy.value = false
                _busyLabel.value = null
                _fiscalSetupMessage.value = "Ustaw IP Posnet przed testem połączenia"
                reportFiscalSetupError(_fiscalSetupMessage.value, "fiscal_printer_test_no_ip")
                return@launch
            }

            val test = PosnetConnectionTester.testTcp(host)
            // A reachable TCP port is reported separately from the venue claim, so the message can
            // tell "reachable but unclaimed" apart from a full success.
            val claimOk = selected?.hasVenueClaim == true
            val message = when {
                test.ok && claimOk ->
                    "Połączenie z Posnet OK ($host:6666). Claim aktywny na tablecie."
                test.ok ->
                    "Posnet osiągalny ($host:6666), ale brak claimu w lokalu — ustaw na tablecie RePOS."
                else ->
                    "Brak połączenia z Posnet ($host:6666) — sprawdź Wi‑Fi lokalu i adres IP."
            }
            _fiscalSetupMessage.value = message
            // Successful tests report at info level and failures at warn level. The signature
            // combines host, TCP result and claim state, so with once set, each distinct outcome
            // per host is reported a single time.
            errorReporter.report(
                category = "fiscal",
                severity = if (test.ok) "info" else "warn",
                message = message,
                errorCode = if (test.ok) "fiscal_printer_test_ok" else "fiscal_printer_test_fail",
                context = DriverErrorSanitizer.buildContext(
                    mapOf(
                        "host" to host,
                        "port" to "6666",
                        "hasVenueClaim" to claimOk.toString(),
                        "tcpOk" to test.ok.toString()
                    )
                ),
                signature = "fiscal_printer_test:$host:${test.ok}:$claimOk",
                once = true
            )
            _busy.value = false
            _busyLabel.value = null
        }
    }

    fun refreshFiscalPrinter() {
        viewModelScope.launch {
            refreshFiscalPrinterList(
                showBusy = true,
                allowAutoRegister = false,
                allowAutoPick = true
            )
        }
    }

    fun refreshFiscalPrinterList(
        showBusy: Boolean = true,
        allowAutoRegister: Boolean = false,
        allowAutoPick: Boolean = true
    ) {
        // The token is read once before launching, so the coroutine uses the session present at
        // call time.
        val token = store.authToken
        if (token == null) {
            _fiscalSetupMessage.value = "Brak sesji — zaloguj się ponownie"
            reportFiscalSetupError(_fiscalSetupMessage.value, "fiscal_no_session")
            return
        }
        viewModelScope.launch {
            loadFiscalPrinterList(
                showBusy = showBusy,
                token = token,
                allowAutoRegister = allowAutoRegister,
                allowAutoPick = allowAutoPick
            )
        }
    }

    fun selectFiscalPrinter(printerId: Long) {
        val selected = _fiscalPrinters.value.firstOrNull { it.id == printerId } ?: return
        // Non-fiscal printers are never selected, so the non-fiscal warning below cannot be
        // produced from here.
        if (!selected.isFiscal) return
        // Without a printer address the current Posnet IP is kept.
        store.fiscalPosnetIp = selected.networkAddress ?: fiscalPosnetIp
        store.fiscalPrinterManual = true
        assignFiscalPrinterId(selected.id)
        store.fiscalPrinterLabel = selected.name
        // A non-positive account id leaves the stored account unchanged.
        if (selected.accountId > 0) {
            store.accountId = selected.accountId
        }
        updateFiscalSetupMessage(
            if (!selected.isFiscal) "Wybrano drukarkę niefiskalną — fiskalizacja może nie działać"
            else null
        )
    }

}
