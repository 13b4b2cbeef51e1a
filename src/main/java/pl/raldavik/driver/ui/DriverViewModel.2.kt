package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.data.mutation.MutationActionUi
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.raldavik.GeocodeCacheEntryDto
import pl.raldavik.driver.data.raldavik.GeocodeCachePaginationDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.UpdateManager
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.NetworkMonitor
import pl.raldavik.driver.util.PermissionGpsGate

class DriverViewModel(app: Application) : AndroidViewModel(app) {

    internal val store = SecureSessionStore(app)
    internal val api = ReposApiClient()
    internal val raldavikApi = RaldavikApiClient()
    private val updates = UpdateManager(app, api, store)
    private val errorReporter = DriverErrorReporter.get()

    /**
     * The ViewModel always starts on the permissions screen, whatever the stored login state.
     */
    private val _screen = MutableStateFlow(Screen.Permissions)
    val screen = _screen.asStateFlow()

    /**
     * The permission status is read once at construction. After that it changes only when it is
     * written again, for example through refreshGates.
     */
    private val _permStatus = MutableStateFlow(PermissionGpsGate.check(app))
    val permStatus = _permStatus.asStateFlow()

    private val _enableSounds = MutableStateFlow(store.enableSounds)
    val enableSounds = _enableSounds.asStateFlow()

    private val _allowMultipleReceipts = MutableStateFlow(store.allowMultipleReceipts)
    val allowMultipleReceipts = _allowMultipleReceipts.asStateFlow()

    private val _notifyNewDeliveries = MutableStateFlow(store.notifyNewDeliveries)
    val notifyNewDeliveries = _notifyNewDeliveries.asStateFlow()

    /**
     * This setting is not read from the store, so it resets to false each time the ViewModel is
     * created.
     */
    private val _fiscalTestNonFiscalPrints = MutableStateFlow(false)
    val fiscalTestNonFiscalPrints = _fiscalTestNonFiscalPrints.asStateFlow()

    /**
     * valueOf throws for a stored name that no longer matches a CompletedDisplayFilter constant,
     * so runCatching falls back to Today instead of crashing at construction.
     */
    private val _completedFilter = MutableStateFlow(
        runCatching { CompletedDisplayFilter.valueOf(store.completedDisplayFilter) }
            .getOrDefault(CompletedDisplayFilter.Today)
    )
    val completedFilter = _completedFilter.asStateFlow()

    private val _updateManifest = MutableStateFlow<VersionManifest?>(null)
    val updateManifest = _updateManifest.asStateFlow()

    private val _softUpdateAvailable = MutableStateFlow(false)
    val softUpdateAvailable = _softUpdateAvailable.asStateFlow()
    private val _updateMessage = MutableStateFlow<String?>(null)
    val updateMessage = _updateMessage.asStateFlow()
    private val _updateDownloadProgress = MutableStateFlow<Int?>(null)
    val updateDownloadProgress = _updateDownloadProgress.asStateFlow()
    private val _updateNeedsInstallPermission = MutableStateFlow(false)
    val updateNeedsInstallPermission = _updateNeedsInstallPermission.asStateFlow()
    private val _updateCheckWarning = MutableStateFlow<String?>(null)
    val updateCheckWarning = _updateCheckWarning.asStateFlow()

    internal val _loginError = MutableStateFlow<String?>(null)
    val loginError = _loginError.asStateFlow()
    private val _loginHint = MutableStateFlow<String?>(null)
    val loginHint = _loginHint.asStateFlow()
    /** True po udanym wysłaniu SMS, gdy API wymagało kodu. */
    private val _smsCodeSent = MutableStateFlow(false)
    val smsCodeSent = _smsCodeSent.asStateFlow()
    internal val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    internal val _busyLabel = MutableStateFlow<String?>(null)
    val busyLabel = _busyLabel.asStateFlow()

    internal val _focusTripId = MutableStateFlow<String?>(null)
    val focusTripId = _focusTripId.asStateFlow()

    /**
     * This is a counter rather than a Boolean because StateFlow drops values equal to the current
     * one. Incrementing makes every request to open unassigned jobs a distinct emission, for
     * example 3 to 4.
     */
    private val _openUnassignedJobsEpoch = MutableStateFlow(0L)
    val openUnassignedJobsEpoch = _openUnassignedJobsEpoch.asStateFlow()

    private val _fiscalSetupMessage = MutableStateFlow<String?>(null)
    val fiscalSetupMessage = _fiscalSetupMessage.asStateFlow()
    internal val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
    val fiscalPrinters = _fiscalPrinters.asStateFlow()
    private val _selectedFiscalPrinterId = MutableStateFlow(store.fiscalPrinterId)
    val selectedFiscalPrinterId = _selectedFiscalPrinterId.asStateFlow()
    private val _printersEnabledWarning = MutableStateFlow<String?>(null)
    val printersEnabledWarning = _printersEnabledWarning.asStateFlow()
    /**
     * Ids of 0 or below are treated as "no terminal" and exposed as null.
     */
    private val _reposTerminalId = MutableStateFlow(store.reposTerminalId.takeIf { it > 0L })
    val reposTerminalId = _reposTerminalId.asStateFlow()

    private val _geocodeMisses = MutableStateFlow<List<GeocodeCacheEntryDto>>(emptyList())
    val geocodeMisses = _geocodeMisses.asStateFlow()
    private val _geocodePagination = MutableStateFlow(GeocodeCachePaginationDto())
    val geocodePagination = _geocodePagination.asStateFlow()
    private val _geocodeBusy = MutableStateFlow(false)
    val geocodeBusy = _geocodeBusy.asStateFlow()
    private val _geocodeMessage = MutableStateFlow<String?>(null)
    val geocodeMessage = _geocodeMessage.asStateFlow()
    /**
     * This is a plain property, not a flow, so changing it does not notify observers by itself.
     */
    internal var geocodeSearchQuery = ""

    private val _myShift = MutableStateFlow<pl.raldavik.driver.data.raldavik.DriverMyShiftDto?>(null)
    val myShift = _myShift.asStateFlow()
    private val _ranking = MutableStateFlow<pl.raldavik.driver.data.raldavik.DriverRankingDto?>(null)
    val ranking = _ranking.asStateFlow()
    private val _shiftBusy = MutableStateFlow(false)
    val shiftBusy = _shiftBusy.asStateFlow()
    private val _shiftMessage = MutableStateFlow<String?>(null)
    val shiftMessage = _shiftMessage.asStateFlow()

    internal val _tipsByAddress = MutableStateFlow<Map<String, List<pl.raldavik.driver.data.raldavik.DriverAddressTipDto>>>(emptyMap())
    val tipsByAddress = _tipsByAddress.asStateFlow()
    private val _tipMessage = MutableStateFlow<String?>(null)
    val tipMessage = _tipMessage.asStateFlow()
    private val _tipBusy = MutableStateFlow(false)
    val tipBusy = _tipBusy.asStateFlow()

    private val _orderQrScannerOpen = MutableStateFlow(false)
    val orderQrScannerOpen = _orderQrScannerOpen.asStateFlow()
    private var lastTipAddressSignature = ""

    private val _qrScannedOrders = MutableStateFlow<List<String>>(emptyList())
    val qrScannedOrders = _qrScannedOrders.asStateFlow()
    private val _qrScanFlash = MutableStateFlow<String?>(null)
    val qrScanFlash = _qrScanFlash.asStateFlow()

    private val _navOverrides = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    val navOverrides = _navOverrides.asStateFlow()
    private var lastNavAddressSignature = ""

    /** Stan sesji (z [DriverSessionService]). */
    val session: StateFlow<SessionSnapshot> = DriverSessionService.liveSnapshot.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        SessionSnapshot()
    )

    private val networkMonitor = NetworkMonitor(getApplication())
    val networkOnline = networkMonitor.online
    val wifiEnabled = networkMonitor.wifiEnabled

    /** Bufor offline — mutation journal. */
    internal val _pendingMutations = MutableStateFlow<List<MutationActionUi>>(emptyList())
    val pendingMutations = _pendingMutations.asStateFlow()

    init {
        refreshGates()

        viewModelScope.launch {
            DriverSessionService.sessionExpired.collect { message ->
                _loginError.value = message
            }
        }

        viewModelScope.launch {
            DriverSessionService.mutationFailures.collect {
                // Any mutation failure clears the busy flag so the UI is not left blocked waiting
                // for a result that will not come.
                _busy.value = false
            }
        }

        // Co 20 minut cicha kontrola aktualizacji, gdy kierowca jest zalogowany, na ekranie głównym i online.
        viewModelScope.launch {
            while (true) {
                delay(1_200_000L)
                val authToken = store.authToken
                // The token, screen and network are checked on every cycle, so logging out or
                // leaving Home only skips checks without ending the loop. The loop stops when
                // viewModelScope is cancelled.
                if (!authToken.isNullOrBlank() && _screen.value == Screen.Home && networkOnline.value) {
                    silentUpdateCheck()
                }
            }
        }

        // Czeka na uruchomienie usługi, do tego czasu lista oczekujących mutacji jest pusta.
        viewModelScope.launch {
            // The instance is polled every 500 ms and the list is cleared on every poll, so the UI
            // never shows stale mutations from before the service existed. The loop never gives up
            // if the service never starts.
            var service = DriverSessionService.instance
            while (service == null) {
                _pendingMutations.value = emptyList()
                delay(500L)
                service = DriverSessionService.instance
            }
            service.pendingMutationsUi.collect { _pendingMutations.value = it }
        }

        viewModelScope.launch {
            // Every session snapshot, including the initial default one, triggers refreshGates
            // again. The call in init covers the time before the first emission.
            session.collect {
                refreshGates()
            }
        }

        viewModelScope.launch {
            // This uses the same 500 ms wait as the mutation journal. After that, each
            // printersRevision emission re-reads the selected printer id from the store rather
            // than using the emitted value.
            var service = DriverSessionService.instance
            while (service == null) {
                delay(500L)
                service = DriverSessionService.instance
            }
            service.printersRevision.collect {
                _selectedFiscalPrinterId.value = store.fiscalPrinterId
            }
        }
    }
}
