/*
 * Holds the driver app's screen state as StateFlows and turns user actions into calls on the
 * session service, the RePOS RPC client, the Raldavik API and the secure session store.
 * refreshGates runs the Permissions → UpdateRequired → Login → Home routing; it is called at
 * start, on every session snapshot and after the permission screen. Trip, job and duty changes are
 * queued as mutations in DriverSessionService. Login, fiscal printer setup, QR scans, geocode
 * pins, tips and shift data call the APIs from viewModelScope and write their results into flows.
 * Most settings live in SecureSessionStore with a mirroring flow, so each setter writes both.
 */
package pl.raldavik.driver.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import pl.raldavik.driver.data.fiscal.FiscalAddPrinterPayload
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.mutation.MutationActionUi
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.repos.ReposRpcResult
import pl.raldavik.driver.data.raldavik.DriverAddressTipDto
import pl.raldavik.driver.data.raldavik.DriverMyShiftDto
import pl.raldavik.driver.data.raldavik.DriverRankingDto
import pl.raldavik.driver.data.raldavik.GeocodeCacheEntryDto
import pl.raldavik.driver.data.raldavik.GeocodeCachePaginationDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient
import pl.raldavik.driver.data.raldavik.RaldavikAuthRepository
import pl.raldavik.driver.data.raldavik.ResolveOrderQrResponse
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.FiscalQueue
import pl.raldavik.driver.service.UpdateManager
import pl.raldavik.driver.ui.DriverViewModelLogic.QrScanItemStatus
import pl.raldavik.driver.ui.DriverViewModelLogic.QrScannedOrder
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.InstallPackagesGate
import pl.raldavik.driver.util.LocationPolicyMonitor
import pl.raldavik.driver.util.NetworkMonitor
import pl.raldavik.driver.util.NotDeliveredReason
import pl.raldavik.driver.util.OptimisticDeliveryOverlay
import pl.raldavik.driver.util.PermissionGpsGate
import pl.raldavik.driver.util.PosnetConnectionTester
import pl.raldavik.driver.util.QrOrderCodeParser
import pl.raldavik.driver.util.SmsSendResult
import pl.raldavik.driver.util.SmsSender
import pl.raldavik.driver.util.UpdateGateLogic

/**
 * Jedno źródło prawdy + jedna pętla poll (nie wiele kolektorów na różnych ekranach).
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Persistent session and settings store; both API clients are built on it, and most reads here
     * go to it directly rather than to a cached copy.
     */
    internal val store = SecureSessionStore(application)
    /**
     * RePOS RPC client: login, staff info, driver status and printer add/list/delete requests go
     * through it.
     */
    internal val api = ReposApiClient(store)
    /**
     * Client for the Raldavik API: QR resolving, geocode misses and pins, tips, shift and ranking.
     */
    internal val raldavikApi = RaldavikApiClient(store)
    /**
     * Update checks and APK download/install; its check() result feeds applyUpdateGateResult.
     */
    private val updates = UpdateManager(application, api, store)
    /**
     * The reporter is shared across the process; each new ViewModel points its api at this
     * instance's Raldavik client.
     */
    private val errorReporter = DriverErrorReporter.get().also { it.api = raldavikApi }

    /**
     * Routing states for the root UI. _screen is written by refreshGates, applyUpdateGateResult,
     * the login paths, logout, session expiry and startDuty.
     */
    enum class Screen {
        Permissions,
        UpdateRequired,
        Login,
        Home,
    }

    companion object {
        // Odstęp ponownej próby aktualizacji OTA w tle (20 min).
        private const val OTA_BACKGROUND_RETRY_MS = 20 * 60 * 1000L
        /**
         * Shown when enqueueMutations has retried for the service instance and none appeared.
         */
        private const val MSG_SESSION_SERVICE_GONE = "Brak sesji — nie udało się zapisać operacji do kolejki"
    }

    // Gate poziomu repos-driver: Permissions -> UpdateRequired (opcjonalny) -> Login -> Home.
    private val _screen = MutableStateFlow(Screen.Permissions)
    val screen = _screen.asStateFlow()

    /**
     * Seeded by a permission/GPS check at construction, so the first frame already reflects the
     * current grants; refreshGates updates it later.
     */
    private val _permStatus = MutableStateFlow(PermissionGpsGate.check(application))
    val permStatus = _permStatus.asStateFlow()
    /**
     * Each settings flow below starts from the stored value, and its setter writes the store first
     * and then the flow.
     */
    private val _enableSounds = MutableStateFlow(store.enableSounds)
    val enableSounds = _enableSounds.asStateFlow()
    private val _allowMultipleReceipts = MutableStateFlow(store.allowMultipleReceipts)
    val allowMultipleReceipts = _allowMultipleReceipts.asStateFlow()
    private val _notifyNewDeliveries = MutableStateFlow(store.notifyNewDeliveries)
    val notifyNewDeliveries = _notifyNewDeliveries.asStateFlow()
    // Opcjonalny "Niefiskalny (mały)" na testowym wydruku fiskalnym.
    private val _fiscalTestNonFiscalPrints = MutableStateFlow(store.fiscalTestNonFiscalPrints)
    val fiscalTestNonFiscalPrints = _fiscalTestNonFiscalPrints.asStateFlow()
    /**
     * The store keeps the enum name as a string; a stored name with no matching constant makes
     * valueOf throw, and runCatching then falls back to Today.
     */
    private val _completedFilter = MutableStateFlow(
        runCatching { CompletedDisplayFilter.valueOf(store.completedDisplayFilter) }
            .getOrDefault(CompletedDisplayFilter.Today)
    )
    val completedFilter = _completedFilter.asStateFlow()
    /**
     * Holds a manifest only while an update is blocking or a soft update is offered;
     * startUpdateDownload does nothing without one.
     */
    private val _updateManifest = MutableStateFlow<VersionManifest?>(null)
    val updateManifest = _updateManifest.asStateFlow()
    private val _softUpdateAvailable = MutableStateFlow(false)
    val softUpdateAvailable = _softUpdateAvailable.asStateFlow()
    private val _updateMessage = MutableStateFlow<String?>(null)
    val updateMessage = _updateMessage.asStateFlow()
    /**
     * null means no download in progress; otherwise the last percent reported by UpdateManager,
     * starting at 0.
     */
    private val _updateDownloadProgress = MutableStateFlow<Int?>(null)
    val updateDownloadProgress = _updateDownloadProgress.asStateFlow()
    /**
     * Raised when the download result says the app may not install packages; the UI can then call
     * openInstallPermissionSettings.
     */
    private val _updateNeedsInstallPermission = MutableStateFlow(false)
    val updateNeedsInstallPermission = _updateNeedsInstallPermission.asStateFlow()
    /**
     * Set only by a failed manual check; applyUpdateGateResult clears it at the start of every
     * result.
     */
    private val _updateCheckWarning = MutableStateFlow<String?>(null)
    val updateCheckWarning = _updateCheckWarning.asStateFlow()
    /**
     * Shared by refreshGates, checkUpdatesManual and silentUpdateCheck so only one updates.check()
     * runs at a time; each clears it in a finally block.
     */
    private var gatesRefreshInFlight = false
    /** Set when the app comes up with no stored session: the first routing to Login then looks for this phone's session once. */
    private var deviceRelinkPending = store.authToken.isNullOrBlank()
    /**
     * Supplied by the Activity through setInstallIntentLauncher; without it startUpdateDownload
     * reports that the installer cannot be started.
     */
    private var installIntentLauncher: ((Intent) -> Unit)? = null
    /**
     * Set for the lifetime of the download coroutine in startUpdateDownload, which refuses a
     * second start while it is true.
     */
    private var updateDownloadInFlight = false

    /**
     * Used as the general error banner, not only for login: mutation failures, QR, assignment and
     * fiscal problems also write here.
     */
    internal val _loginError = MutableStateFlow<String?>(null)
    val loginError = _loginError.asStateFlow()
    
    /**
     * Informational text on the login screen, set after an SMS code has been sent.
     */
    private val _loginHint = MutableStateFlow<String?>(null)
    val loginHint = _loginHint.asStateFlow()

    /** True po udanym wysłaniu SMS, gdy API wymagało kodu. */
    private val _smsCodeSent = MutableStateFlow(false)
    val smsCodeSent = _smsCodeSent.asStateFlow()
    
    /**
     * One overlay shared by login, update, fiscal and relink flows; each flow clears busy and its
     * label when it finishes, so overlapping flows share whichever state was written last.
     */
    internal val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    internal val _busyLabel = MutableStateFlow<String?>(null)
    val busyLabel = _busyLabel.asStateFlow()
    /**
     * Trip id the UI should focus on; set either to a real trip id or to the optimistic pending id
     * of a queued assignment.
     */
    internal val _focusTripId = MutableStateFlow<String?>(null)
    val focusTripId = _focusTripId.asStateFlow()
    /**
     * A counter rather than a flag: StateFlow drops equal values, so incrementing it makes every
     * finished trip a new emission the UI can react to.
     */
    private val _openUnassignedJobsEpoch = MutableStateFlow(0L)
    val openUnassignedJobsEpoch = _openUnassignedJobsEpoch.asStateFlow()

    /**
     * Starts empty; most fiscal setup paths end by writing a status or error text here.
     */
    private val _fiscalSetupMessage = MutableStateFlow("")
    val fiscalSetupMessage = _fiscalSetupMessage.asStateFlow()
    /**
     * Printers from RPC and from the session socket, always merged through
     * FiscalPrinterMapper.mergeLists rather than replaced with one source.
     */
    internal val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
    val fiscalPrinters = _fiscalPrinters.asStateFlow()
    /**
     * Seeded from the stored id at construction; 0L (the store's default) marks no printer
     * selected. assignFiscalPrinterId keeps the store and this flow in step, so writes should go
     * through it rather than one side alone.
     */
    private val _selectedFiscalPrinterId = MutableStateFlow(store.fiscalPrinterId)
    val selectedFiscalPrinterId = _selectedFiscalPrinterId.asStateFlow()
    /**
     * Set by resolveStaffInfo only when the staff info explicitly reports printers as disabled; a
     * true or missing value clears it.
     */
    private val _printersEnabledWarning = MutableStateFlow<String?>(null)
    val printersEnabledWarning = _printersEnabledWarning.asStateFlow()

    /**
     * A stored 0 or negative id is exposed as null.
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
     * Kept between calls so paging reuses the last search; loadGeocodeMisses replaces it only when
     * a non-null q is passed, and an empty value sends no filter.
     */
    internal var geocodeSearchQuery: String = ""

    /**
     * Filled by loadMyShiftAndRanking; a failed fetch leaves the previous value in place.
     */
    private val _myShift = MutableStateFlow<DriverMyShiftDto?>(null)
    val myShift = _myShift.asStateFlow()

    private val _ranking = MutableStateFlow<DriverRankingDto?>(null)
    val ranking = _ranking.asStateFlow()

    private val _shiftBusy = MutableStateFlow(false)
    val shiftBusy = _shiftBusy.asStateFlow()

    private val _shiftMessage = MutableStateFlow<String?>(null)
    val shiftMessage = _shiftMessage.asStateFlow()

    /**
     * Keyed by trimmed address; replaced wholesale by each successful loadTipsForAddresses.
     */
    internal val _tipsByAddress = MutableStateFlow<Map<String, List<DriverAddressTipDto>>>(emptyMap())
    val tipsByAddress = _tipsByAddress.asStateFlow()

    private val _tipMessage = MutableStateFlow<String?>(null)
    val tipMessage = _tipMessage.asStateFlow()

    private val _tipBusy = MutableStateFlow(false)
    val tipBusy = _tipBusy.asStateFlow()

    // Stan skanera QR zamówień: czy ekran jest otwarty, lista zeskanowanych
    // zamówień oraz komunikat po skanie.
    private val _orderQrScannerOpen = MutableStateFlow(false)
    val orderQrScannerOpen = _orderQrScannerOpen.asStateFlow()
    /**
     * Each entry starts as Resolving and is replaced, matched by uuid, when its lookup finishes.
     */
    private val _qrScannedOrders =
        MutableStateFlow<List<DriverViewModelLogic.QrScannedOrder>>(emptyList())
    val qrScannedOrders = _qrScannedOrders.asStateFlow()
    /**
     * One-line feedback after a scan: added, duplicate, invalid code or a lookup error.
     */
    private val _qrScanFlash = MutableStateFlow<String?>(null)
    val qrScanFlash = _qrScanFlash.asStateFlow()

    /**
     * Trimmed address → (lat, lng) built only from manually pinned geocode results;
     * jobForNavigation applies them.
     */
    private val _navOverrides = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    val navOverrides = _navOverrides.asStateFlow()

    /**
     * Sorted, NUL-joined address set last fetched for tips and for navigation overrides; setting
     * either to "" forces the next refresh to fetch again.
     */
    private var lastTipAddressSignature: String = ""
    private var lastNavAddressSignature: String = ""

    /**
     * Stan sesji (z [DriverSessionService]): its live snapshot is the one source. That flow is
     * always hot, so session.value holds the current session as soon as the ViewModel exists.
     */
    val session: StateFlow<SessionSnapshot> = DriverSessionService.liveSnapshot

    /**
     * Registers its network callbacks at construction; onCleared unregisters them.
     */
    private val networkMonitor = NetworkMonitor(application)
    val networkOnline = networkMonitor.online
    val wifiEnabled = networkMonitor.wifiEnabled

    /**
     * Bufor offline — mutation journal. Filled from the service's queue once it runs (see init).
     * pendingMutations is typed as read-only StateFlow while the internal mutable flow stays
     * writable within the module.
     */
    internal val _pendingMutations = MutableStateFlow<List<MutationActionUi>>(emptyList())
    /**
     * Exposed through the read-only StateFlow type; the init block mirrors the service's
     * pendingMutationsUi into it.
     */
    val pendingMutations: StateFlow<List<MutationActionUi>> = _pendingMutations
    /**
     * The typed combine overloads take at most five flows, so four core flows are first packed
     * into an array and the tip flags into a pair. Store fields are read only when one of the
     * combined flows emits, so a store change alone does not produce a new state.
     * WhileSubscribed(5_000) keeps the upstream running 5 s after the last collector leaves, and
     * DriverUiState() is the value before the first emission.
     */
    val state: StateFlow<DriverUiState> =
        combine(
            combine(
                session,
                _loginError,
                _busy,
                _busyLabel,
            ) { session, err, busy, label ->
                arrayOf(session, err, busy, label)
            },
            _shiftMessage,
            _tipsByAddress,
            _tipMessage,
            combine(_tipBusy, _navOverrides) { busy, nav -> busy to nav },
        ) { core, shiftMsg, tips, tipMsg, meta ->
            @Suppress("UNCHECKED_CAST")
            val session = core[0] as SessionSnapshot
            // The indices follow the arrayOf order above (session, err, busy, label); reordering
            // the inner combine means changing them too.
            @Suppress("UNCHECKED_CAST")
            val err = core[1] as String?
            @Suppress("UNCHECKED_CAST")
            val busy = core[2] as Boolean
            @Suppress("UNCHECKED_CAST")
            val label = core[3] as String?
            DriverUiState(
                loggedOut = !store.isLoggedIn,
                showFiscalSettings = store.accountId > 0L || store.isLoggedIn,
                accountId = store.accountId,
                fiscalPosnetIp = store.fiscalPosnetIp,
                session = session,
                loginError = err,
                busy = busy,
                busyLabel = label,
                shiftMessage = shiftMsg,
                tipsByAddress = tips,
                tipMessage = tipMsg,
                tipBusy = meta.first,
                navOverrides = meta.second,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DriverUiState())

    /**
     * All collectors below live in viewModelScope, so they stop when the ViewModel is cleared.
     */
    init {
        // Runs before any collector is launched, so routing starts straight away from the current
        // permissions and stored token.
        refreshGates()

        viewModelScope.launch {
            // Forwards each session-expiry reason to onSessionExpired, which stops the session,
            // shows the reason as the login error and returns to Login.
            DriverSessionService.sessionExpired.collect { message ->
                onSessionExpired(message)
            }
        }

        viewModelScope.launch {
            DriverSessionService.mutationFailures.collect { (_, message) ->
                _busy.value = false
                // The action half of the pair is ignored; only the message reaches the UI.
                // Each emission overwrites the previous login error, so only the latest message is shown.
                _loginError.value = message
            }
        }

        // Co 20 minut cicha kontrola aktualizacji, gdy kierowca jest zalogowany, na ekranie głównym i online.
        viewModelScope.launch {
            // The loop lives as long as the scope, and the first check comes one full interval (20
            // × 60 × 1000 = 1,200,000 ms) after construction, not at start.
            while (true) {
                delay(OTA_BACKGROUND_RETRY_MS)
                val authToken = store.authToken
                if (!authToken.isNullOrBlank() && _screen.value == Screen.Home && networkOnline.value) {
                    // Skipped without waiting when another update check holds
                    // gatesRefreshInFlight.
                    silentUpdateCheck()
                }
            }
        }

        // Czeka na uruchomienie usługi, do tego czasu lista oczekujących mutacji jest pusta.
        viewModelScope.launch {
            // Polls every 500 ms until the service exists and keeps publishing an empty list
            // meanwhile; if the service never starts the loop never ends.
            var service = DriverSessionService.instance
            while (service == null) {
                _pendingMutations.value = emptyList()
                delay(500L)
                service = DriverSessionService.instance
            }
            // From here the UI list always mirrors the service's own journal.
            service.pendingMutationsUi.collect { _pendingMutations.value = it }
        }

        // Runs once at construction; later session changes do not trigger it again.
        viewModelScope.launch {
            // The driver's profile is synced only when the current snapshot has no assigned trips at
            // start-up.
            if (session.value.myTrips.isEmpty()) {
                syncPwaSession()
            }
        }

        // Every snapshot re-runs refreshGates, so revoked permissions or GPS are noticed on the
        // next snapshot; its update-check half is skipped while another check is in flight.
        viewModelScope.launch {
            session.collect { snap ->
                refreshGates()
                // Without a configured fiscal printer, fetch the fiscal config once a trip with an account shows up.
                if (snap.hasDeliveryData && store.fiscalPrinterId <= 0L) {
                    // Example: a snapshot with one assigned trip whose accountId is 12 gives true;
                    // trips with null or 0 accountIds give false.
                    val needBootstrap = (snap.myTrips + snap.unassignedTrips).any { it.accountId != null && it.accountId > 0L }
                    val hasRepoToken = store.authToken?.isNotBlank() == true
                    if (needBootstrap && hasRepoToken) {
                        // The printer refresh is launched, not awaited, so several snapshots
                        // arriving while no printer is stored can each start a load.
                        bootstrapFiscalConfig(showBusy = false)
                    }
                }
                // Runs for every snapshot, whether or not the bootstrap ran; the signature checks in
                // refreshTipsAndNavForSession keep it from refetching an unchanged address set.
                refreshTipsAndNavForSession(snap)
            }
        }

        viewModelScope.launch {
            // This uses the same 500 ms wait as the mutation journal. After that, each
            // printersRevision emission merges the printers announced over the session socket and
            // re-reads the selected printer id from the store rather than using the emitted value.
            var service = DriverSessionService.instance
            // Unlike the journal loop, this wait leaves the printer list untouched.
            while (service == null) {
                delay(500L)
                service = DriverSessionService.instance
            }
            service.printersRevision.collect {
                mergeWsPrintersIntoList()
                // The store may have been changed by the merge's auto-pick or reconcile step, so
                // the flow is re-read from it.
                _selectedFiscalPrinterId.value = store.fiscalPrinterId
            }
        }
    }

    fun dismissUpdateCheckWarning() {
        _updateCheckWarning.value = null
    }

    /**
     * Example: manufacturer "maker", model "X1" and release "14" give "Maker X1 · Android 14";
     * only the first character of the manufacturer is capitalised.
     */
    val deviceSummary: String
        get() = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

    /**
     * Held until replaced; startUpdateDownload hands it to UpdateManager to open the installer.
     */
    fun setInstallIntentLauncher(launcher: (Intent) -> Unit) {
        installIntentLauncher = launcher
    }

    /**
     * The intent is started from the Application context, and Android requires
     * FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity context.
     */
    fun openInstallPermissionSettings() {
        val app = getApplication<Application>()
        val intent = InstallPackagesGate.intentManageUnknownSources(app).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        app.startActivity(intent)
    }

    /**
     * These getters read the store on every access and are not observable.
     */
    val staffName: String? get() = store.staffName
    val staffId: Long get() = store.staffId
    val accountId: Long get() = store.accountId
    val fiscalPrinterId: Long get() = store.fiscalPrinterId

    /**
     * The single writer that keeps the stored printer id and its flow in step.
     */
    private fun assignFiscalPrinterId(id: Long) {
        store.fiscalPrinterId = id
        _selectedFiscalPrinterId.value = id
    }

    /**
     * Extracts the terminal id from an RPC body and hands it to the Long overload.
     */
    private fun persistReposTerminalId(body: JsonElement?) {
        persistReposTerminalId(DriverViewModelLogic.extractTerminalId(body))
    }

    /**
     * null and non-positive ids are ignored, so a response without a terminal id keeps the
     * previously stored one.
     */
    private fun persistReposTerminalId(terminalId: Long?) {
        if (terminalId != null && terminalId > 0) {
            store.reposTerminalId = terminalId
            _reposTerminalId.value = terminalId
        }
    }

    /**
     * Falls back to the mapper's default network IP when none is stored.
     */
    fun getFiscalPosnetIp(): String = store.fiscalPosnetIpOrDefault(FiscalPrinterMapper.DEFAULT_POSNET_NETWORK_IP)

    /** The stored Posnet IP (or its default), as getFiscalPosnetIp() reads it. */
    val fiscalPosnetIp: String
        /**
         * The property getter and getFiscalPosnetIp() would both compile to the same JVM method
         * name, so the getter is renamed to avoid the clash.
         */
        @JvmName("fiscalPosnetIpValue") get() = getFiscalPosnetIp()

    /**
     * Refreshes the printer list without the busy overlay, with auto-pick on and auto-registration
     * off (the defaults).
     */
    fun onFiscalSettingsVisible() {
        refreshFiscalPrinterList(false)
    }

    /**
     * Saves a manually typed Posnet IP without touching the selected printer id, then refreshes
     * staff info in the background.
     */
    fun saveFiscalPrinterByIp(posnetIp: String) {
        // The printer sits on the venue's LAN, so the IP is not saved while Wi‑Fi is off.
        if (!networkMonitor.isWifiEnabled()) {
            _fiscalSetupMessage.value =
                "Fiskalizacja wymaga włączonego Wi‑Fi (Posnet jest w sieci lokalu)"
            reportFiscalSetupError(
                "Fiskalizacja wymaga włączonego Wi‑Fi (Posnet jest w sieci lokalu)",
                "fiscal_wifi_required",
            )
            return
        }
        // A blank entry saves the default network IP instead of an empty string.
        val ip = posnetIp.trim().ifBlank { FiscalPrinterMapper.DEFAULT_POSNET_NETWORK_IP }
        // Manually entered IP: the phone prints over TCP itself, no automatic registration.
        store.fiscalPosnetIp = ip
        // Manual mode stops the auto-pick in loadFiscalPrinterList, and the skip flag makes
        // tryAutoRegisterFiscalPrinterAtSavedIp return at once.
        store.fiscalPrinterManual = true
        store.fiscalSkipAutoRegister = true
        store.fiscalPrinterLabel = "Posnet $ip (TCP z telefonu)"
        _fiscalSetupMessage.value =
            "Zapisano IP Posnet: $ip (druk z telefonu, bez rejestracji w RePOS)"
        // Refreshes staff id, name, account id, the printers warning and the terminal id in the
        // store.
        viewModelScope.launch { resolveStaffInfo() }
    }

    /**
     * Called once the UI has consumed the focus request, so the same trip is not focused again.
     */
    fun clearFocusTrip() {
        _focusTripId.value = null
    }

    /**
     * Bumps the epoch counter so each finished trip emits a new value.
     */
    private fun navigateToUnassignedJobsAfterTripFinished() {
        _openUnassignedJobsEpoch.value += 1L
    }

    /** Merges printers announced over the session socket into the current list. */
    private fun mergeWsPrintersIntoList() {
        // An empty socket list returns early, so the current list, selection and auto-pick are
        // left untouched.
        val wsPrinters = DriverSessionService.instance?.snapshotPrinters() ?: emptyList()
        if (wsPrinters.isEmpty()) return
        // The existing list goes first and the socket printers are merged into it.
        val merged = FiscalPrinterMapper.mergeLists(_fiscalPrinters.value, wsPrinters)
        _fiscalPrinters.value = merged
        reconcileCachedPrinter(merged)
        applyAutoPickIfNeeded(merged)
    }

    /** Clears the stored printer when it is no longer in the list. */
    private fun reconcileCachedPrinter(fiscalPrinters: List<FiscalPrinterUi>) {
        // Only a selected id (> 0) that is missing from the given list is cleared. Example: stored
        // id 17 with a list holding ids 3 and 5 resets the id to 0, drops the label and leaves
        // manual mode. An empty list therefore also clears the selection.
        if (store.fiscalPrinterId <= 0L) return
        if (fiscalPrinters.any { it.id == store.fiscalPrinterId }) return
        assignFiscalPrinterId(0L)
        store.fiscalPrinterLabel = null
        if (store.fiscalPrinterManual) {
            store.fiscalPrinterManual = false
        }
    }

    /**
     * Duty is stopped before the service is stopped, so the off-duty change goes to the service
     * queue while it is still running, or is sent directly with the still-stored token when it is
     * not.
     */
    private fun onSessionExpired(message: String) {
        stopDuty()
        DriverSessionService.stop(getApplication<Application>())
        resetSmsLoginStep()
        _loginError.value = message
        _screen.value = Screen.Login
        // An empty snapshot replaces whatever the service last published, so no trips from the
        // expired session stay on screen.
        DriverSessionService.liveSnapshot.value = SessionSnapshot()
    }

    /**
     * Clears both the error banner and the hint, which other flows also use.
     */
    fun clearLoginFeedback() {
        _loginError.value = null
        _loginHint.value = null
    }

    /**
     * Returns the login screen to the phone-entry step.
     */
    fun resetSmsLoginStep() {
        _smsCodeSent.value = false
        clearLoginFeedback()
    }

    /**
     * Stops the monitor's callbacks; the flows derived from it stop updating after this.
     */
    override fun onCleared() {
        networkMonitor.unregister()
        super.onCleared()
    }

    /**
     * The permission half runs on every call, even while an update check is in flight; only the
     * update check and routing are guarded by gatesRefreshInFlight.
     */
    fun refreshGates() {
        val status = PermissionGpsGate.check(getApplication())
        LocationPolicyMonitor.onStatusChecked(status, errorReporter)
        _permStatus.value = status
        // Missing permissions override every other screen and also turn duty off.
        if (!status.isSatisfied) {
            stopDuty()
            _screen.value = Screen.Permissions
            return
        }
        // A second call during a check returns here after updating the permission status.
        if (gatesRefreshInFlight) return
        gatesRefreshInFlight = true
        viewModelScope.launch {
            try {
                // Background routing passes silentFailure = true, so a failed version check shows
                // no warning and routing goes on.
                val gate = updates.check()
                applyUpdateGateResult(gate, silentFailure = true)
                // A blocking update keeps the UpdateRequired screen; login state is not looked at.
                if (_screen.value == Screen.UpdateRequired) return@launch
                // A session counts as logged in only with both a token and a positive staff id; a
                // token alone routes to Login.
                if (!store.authToken.isNullOrBlank() && store.staffId > 0L) {
                    // The printer refresh is launched before Home is shown and the service
                    // started; none of the three waits for the others.
                    bootstrapFiscalConfig(showBusy = false)
                    _screen.value = Screen.Home
                    DriverSessionService.start(getApplication())
                } else {
                    // The session-expired message stays visible on the login screen.
                    if (_loginError.value != DriverSessionService.SESSION_EXPIRED_MESSAGE) {
                        _loginError.value = null
                    }
                    _screen.value = Screen.Login
                    // Cleared before the attempt, so the relink runs at most once per ViewModel
                    // even if routing to Login happens again.
                    if (deviceRelinkPending) {
                        deviceRelinkPending = false
                        trySilentDeviceRelink()
                    }
                }
            } finally {
                gatesRefreshInFlight = false
            }
        }
    }

    /**
     * A user-triggered check: shows the busy overlay and, through silentFailure = false, a warning
     * when the check fails. It returns without feedback if another check is already running.
     */
    fun checkUpdatesManual() {
        if (gatesRefreshInFlight) return
        gatesRefreshInFlight = true
        viewModelScope.launch {
            try {
                _busy.value = true
                _busyLabel.value = "Sprawdzanie wersji…"
                val gate = updates.check()
                applyUpdateGateResult(gate, silentFailure = false)
            } finally {
                _busy.value = false
                _busyLabel.value = null
                gatesRefreshInFlight = false
            }
        }
    }

    /**
     * Runs in the caller's coroutine and returns at once when another check holds the flag.
     */
    private suspend fun silentUpdateCheck() {
        if (gatesRefreshInFlight) return
        gatesRefreshInFlight = true
        try {
            val gate = updates.check()
            applyUpdateGateResult(gate, silentFailure = true)
        } finally {
            gatesRefreshInFlight = false
        }
    }

    /**
     * Three outcomes: a failed check that is not blocking keeps the previous manifest and
     * soft-update flag; a blocking result stops duty and routes to UpdateRequired; otherwise only
     * the soft-update banner is set or cleared.
     */
    private fun applyUpdateGateResult(gate: UpdateManager.GateResult, silentFailure: Boolean) {
        _updateCheckWarning.value = null
        // Example: offline with no blocking result returns here, so a soft update found earlier
        // stays offered.
        if (gate.checkFailed && !gate.blocked) {
            if (!silentFailure) {
                _updateCheckWarning.value = "Nie udało się sprawdzić aktualizacji (brak sieci)."
            }
            return
        }
        // A blocking result wins even when the check also reported a failure.
        if (gate.blocked) {
            stopDuty()
            _updateManifest.value = gate.manifest
            _softUpdateAvailable.value = false
            _updateMessage.value = gate.message
            _updateDownloadProgress.value = null
            _updateNeedsInstallPermission.value = false
            _screen.value = Screen.UpdateRequired
            // The connection state is overwritten so screens reading the snapshot also show that
            // an update is required.
            DriverSessionService.liveSnapshot.value =
                DriverSessionService.liveSnapshot.value.copy(
                    connection = ConnectionState.UpdateRequired,
                )
            // The download starts by itself; without a manifest the UpdateRequired screen shows
            // only the message.
            if (gate.manifest != null) {
                startUpdateDownload()
            }
            return
        }
        val manifest = gate.manifest
        // A soft update stores the manifest and raises the banner flag; otherwise both are
        // cleared.
        if (manifest != null && UpdateGateLogic.isSoftUpdateAvailable(38, manifest)) {
            _updateManifest.value = manifest
            _softUpdateAvailable.value = true
        } else if (!gate.checkFailed) {
            _softUpdateAvailable.value = false
            _updateManifest.value = null
        }
    }

    /**
     * The SMS request can itself return an auth token; in that case login completes at once and no
     * code is asked for, otherwise the code step is shown.
     */
    fun requestSmsCode(phone: String) {
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Wysyłanie kodu SMS…"
            _loginError.value = null
            _loginHint.value = null
            // The RPC runs on the IO dispatcher; the flows are written back on the main thread.
            val result = withContext(Dispatchers.IO) { sendSmsCode(phone) }
            _busy.value = false
            _busyLabel.value = null
            // Any error message stops here and the code step is not entered.
            val err = DriverViewModelLogic.phoneLoginErrorMessage(result)
            if (err != null) {
                _loginError.value = err
                reportLoginFailure("sms_request_failed", err)
                return@launch
            }
            // A token in the SMS response means the server skipped the code step.
            if (tryPersistAuthFromResult(result)) {
                _busyLabel.value = "Pobieranie konta…"
                resolveStaffInfo()
                // A token without a resolvable staff id is not kept: the auth is cleared so
                // refreshGates will not route to Home with a half session.
                if (store.staffId <= 0L) {
                    store.clearAuth()
                    _busy.value = false
                    _busyLabel.value = null
                    _loginError.value =
                        "Zalogowano, ale nie udało się odczytać identyfikatora pracownika"
                    reportLoginFailure("staff_id_missing", _loginError.value!!)
                    return@launch
                }
                // The printer refresh is launched, then the service is started and Home shown,
                // without waiting for the printers.
                bootstrapFiscalConfig(showBusy = true)
                DriverSessionService.start(getApplication())
                _screen.value = Screen.Home
                return@launch
            }
            // Reached only when no token came back; the UI then asks for the SMS code.
            _smsCodeSent.value = true
            _loginHint.value = "Kod SMS został wysłany. Wpisz go poniżej (albo użyj kodu z panelu)."
        }
    }

    /**
     * Leading and trailing spaces are trimmed before the number is sent.
     */
    private suspend fun sendSmsCode(phone: String): ReposApiClient.RpcResult {
        return api.requestLoginSms(phone.trim())
    }

    /**
     * The store is written first, so a restart brings back the same value.
     */
    fun setEnableSounds(enabled: Boolean) {
        store.enableSounds = enabled
        _enableSounds.value = enabled
    }

    fun setAllowMultipleReceipts(enabled: Boolean) {
        store.allowMultipleReceipts = enabled
        _allowMultipleReceipts.value = enabled
    }

    fun setNotifyNewDeliveries(enabled: Boolean) {
        store.notifyNewDeliveries = enabled
        _notifyNewDeliveries.value = enabled
    }

    /**
     * Stored as the enum name, which the constructor's valueOf reads back.
     */
    fun setCompletedFilter(filter: CompletedDisplayFilter) {
        store.completedDisplayFilter = filter.name
        _completedFilter.value = filter
    }

    /**
     * Keeps only digits and at most nine of them. Example: "12 34-56" becomes "123456", and
     * "1234567890" becomes "123456789"; input with no digits stops with a hint and no request.
     */
    fun loginWithAuthCode(code: String) {
        val digits = code.filter { it.isDigit() }.take(9)
        if (digits.isEmpty()) {
            _loginError.value = "Podaj kod (do 9 cyfr)"
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Logowanie…"
            _loginError.value = null
            // The device label is read before switching to IO and sent with the login request.
            val deviceName = deviceLabel()
            val result = withContext(Dispatchers.IO) {
                api.loginWithAuthCode(digits, deviceName)
            }
            // A failed result ends the login with its message and reports it.
            DriverViewModelLogic.authCodeErrorMessageIfFailed(result)?.let { err ->
                _busy.value = false
                _busyLabel.value = null
                _loginError.value = err
                reportLoginFailure("auth_code_failed", err)
                return@launch
            }
            // A successful response without an auth token cannot start a session.
            if (!tryPersistAuthFromResult(result)) {
                _busy.value = false
                _busyLabel.value = null
                _loginError.value = "Brak tokenu w odpowiedzi serwera"
                reportLoginFailure("auth_token_missing", "Brak tokenu w odpowiedzi serwera")
                return@launch
            }
            _busyLabel.value = "Pobieranie konta…"
            // Staff info fills in the staff id, which the token response may lack.
            resolveStaffInfo()
            if (store.staffId <= 0L) {
                store.clearAuth()
                _busy.value = false
                _busyLabel.value = null
                _loginError.value = "Zalogowano, ale nie udało się odczytać identyfikatora pracownika"
                reportLoginFailure("staff_id_missing", _loginError.value!!)
                return@launch
            }
            // No overlay here because this flow clears busy itself just after.
            bootstrapFiscalConfig(showBusy = false)
            _busy.value = false
            _busyLabel.value = null
            _smsCodeSent.value = false
            _loginHint.value = null
            // A Connecting snapshot with the staff identity is published before the service
            // starts, so Home shows who is logged in before the service's first snapshot.
            DriverSessionService.liveSnapshot.value = SessionSnapshot(
                connection = ConnectionState.Connecting,
                staffId = store.staffId,
                staffName = store.staffName,
            )
            DriverSessionService.start(getApplication())
            _screen.value = Screen.Home
        }
    }

    /**
     * Order matters: stopDuty still needs the stored token for its direct request when the service
     * is not running, so the auth is cleared only after it.
     */
    fun logout() {
        stopDuty()
        DriverSessionService.stop(getApplication())
        store.clearAuth()
        DriverSessionService.liveSnapshot.value = SessionSnapshot()
        resetSmsLoginStep()
        _screen.value = Screen.Login
    }

    /** Device label sent with the auth-code login. */
    private fun deviceLabel(): String =
        Settings.Global.getString(getApplication<Application>().contentResolver, "device_name")
            ?: Build.MODEL

    /**
     * Returns silently without a token or on a failed call. Each field tries several shapes, e.g.
     * {"staffId":"42"} gives 42 because string content is parsed too. Only positive ids, non-blank
     * names and positive account ids are written, so missing fields keep the stored values.
     */
    private suspend fun resolveStaffInfo() {
        val auth = store.authToken ?: return
        val result = withContext(Dispatchers.IO) { api.getStaffInfo(auth) }
        if (!result.ok) return
        val obj = DriverViewModelLogic.rpcResultObject(result.body) ?: return
        // Tried in order: root "id", root "staffId", then "id" inside "staffInfo"; 0 when none is
        // present.
        val id = obj.longField("id")
            ?: obj.longField("staffId")
            ?: obj["staffInfo"]?.jsonObject?.longField("id")
            ?: 0L
        // After fullName and name, first and last name are joined with a space; a pair of blank or
        // missing parts falls through to staffInfo.fullName.
        val name = obj.stringField("fullName")
            ?: obj.stringField("name")
            ?: listOfNotNull(obj.stringField("firstName"), obj.stringField("lastName")).joinToString(" ").takeIf { it.isNotBlank() }
            ?: obj["staffInfo"]?.jsonObject?.stringField("fullName")
        val accountId = DriverViewModelLogic.extractAccountId(result.body) ?: 0L
        if (id > 0L) store.staffId = id
        if (!name.isNullOrBlank()) store.staffName = name
        if (accountId > 0L) store.accountId = accountId
        // Only an explicit false raises the warning; true or a missing flag clears it.
        _printersEnabledWarning.value = when (DriverViewModelLogic.extractPrintersEnabled(result.body)) {
            false -> "Drukarki mogą być wyłączone dla tego konta kierowcy w RePOS"
            else -> null
        }
        // The same staff-info body may carry the terminal id, which is then stored.
        persistReposTerminalId(result.body)
    }

    /**
     * Asks for printers once per candidate account id, one after another; failed accounts are
     * skipped. Duplicates keep the first copy by id, and only fiscal printers are returned.
     */
    private suspend fun loadPrintersFromRpc(token: String): List<FiscalPrinterUi> {
        val ids = DriverViewModelLogic.fiscalAccountIdCandidates(
            staffAccountId = store.accountId,
            trips = session.value.myTrips + session.value.unassignedTrips,
        )
        val collected = mutableListOf<FiscalPrinterUi>()
        ids.forEach { accountId ->
            val result = withContext(Dispatchers.IO) {
                api.getPrintersForAccount(token, accountId)
            }
            if (!result.ok) return@forEach
            collected += FiscalPrinterMapper.fromRpcBody(result.body, accountId)
        }
        return FiscalPrinterMapper.fiscalOnly(collected.distinctBy { it.id })
    }

    /**
     * With a manual selection that is in the list, only the stored label and account id are
     * refreshed from it. Otherwise pickFiscalPrinter chooses; when it returns null the selection
     * stays as it is.
     */
    private fun applyAutoPickIfNeeded(list: List<FiscalPrinterUi>) {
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

    /**
     * Returns null once a printer is selected or the manual selection is confirmed, otherwise the
     * resolution's message for the caller to show.
     */
    private suspend fun resolveFiscalPrinter(token: String, accountId: Long): String? {
        val res = withContext(Dispatchers.IO) {
            api.getPrintersForAccount(token, accountId)
        }
        val resolution = DriverViewModelLogic.resolveFiscalPrinter(res, accountId)
        // Zawsze złącz z bufora usługi — nie zastępuj listy stanem z getPrinters.
        if (resolution.printers.isNotEmpty()) {
            val buffered = DriverSessionService.instance?.snapshotPrinters() ?: emptyList()
            val fromService = FiscalPrinterMapper.mergeLists(resolution.printers, buffered)
            val merged = FiscalPrinterMapper.mergeLists(_fiscalPrinters.value, fromService)
            _fiscalPrinters.value = merged
        }
        val chosen = resolution.printer
        // Auto-selection is skipped in manual mode, so a printer the driver chose is not replaced.
        if (chosen != null && chosen.id > 0L && !store.fiscalPrinterManual) {
            store.accountId = accountId
            assignFiscalPrinterId(chosen.id)
            store.fiscalPrinterLabel = chosen.name
            return null
        }
        // A manual selection still in the list counts as resolved and updates the account id and
        // label from it.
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

    /**
     * Tries each candidate account until one leaves a printer id in the store; otherwise returns
     * the last failure message, or a generic one when every attempt returned null.
     */
    private suspend fun resolveFiscalPrinterForSession(token: String): String? {
        val snap = session.value
        val candidates = DriverViewModelLogic.fiscalAccountIdCandidates(
            store.accountId,
            snap.myTrips + snap.unassignedTrips,
        )
        if (candidates.isEmpty()) {
            return "Brak accountId z RePOS — sprawdź konto kierowcy w panelu"
        }
        var lastFail: String? = null
        for (aid in candidates) {
            lastFail = resolveFiscalPrinter(token, aid)
            // Success is judged by the store, not by the return value, because
            // resolveFiscalPrinter returns null in more than one case.
            if (store.fiscalPrinterId > 0L) return null
        }
        return lastFail ?: "Nie znaleziono drukarki fiskalnej (tablet w lokalu musi mieć claim Posnet)"
    }

    /**
     * Looks for "authToken" at the root or under "contents". Returns true whenever a token is
     * stored, even if the staff id came out as 0; callers check the staff id after
     * resolveStaffInfo.
     */
    private fun tryPersistAuthFromResult(result: ReposApiClient.RpcResult): Boolean {
        val root = DriverViewModelLogic.rpcResultObject(result.body) ?: return false
        val token = root.stringField("authToken")
            ?: root["contents"]?.jsonObject?.stringField("authToken")
        if (token.isNullOrBlank()) return false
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

    /**
     * Objects, arrays and JSON null all give null.
     */
    private fun JsonObject.stringField(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    /**
     * Accepts numbers and numeric strings. Example: 42 and "42" both give 42, while "4.2" or "abc"
     * give null.
     */
    private fun JsonObject.longField(name: String): Long? =
        (this[name] as? JsonPrimitive)?.let { p ->
            p.contentOrNull?.toLongOrNull() ?: p.longOrNull
        }

    /**
     * Starts the service if needed and waits a fixed 400 ms. The printer list is loaded directly
     * over RPC only if the service still has no instance after the wait; the scanned QR list is
     * then matched against the session.
     */
    fun refreshLists() {
        viewModelScope.launch {
            // Uruchom usługę, jeśli jeszcze nie działa, i daj jej chwilę na start.
            if (DriverSessionService.instance == null) {
                DriverSessionService.start(getApplication())
                // A fixed pause, not a wait on the instance; a slower start falls through to the
                // direct RPC path.
                kotlinx.coroutines.delay(400)
            }
            val service = DriverSessionService.instance
            if (service != null) {
                service.refreshLists()
            } else {
                // Without a non-blank token nothing is loaded.
                store.authToken?.takeIf { it.isNotBlank() }?.let { token ->
                    withContext(Dispatchers.IO) { loadFiscalPrinters(token) }
                }
            }
            // Matches the scanned orders against session.value as it is at this moment.
            rematchQrScannedAgainstSession()
        }
    }

    /** Loads the printer list over RPC with the given token, as the fiscal bootstrap does. */
    private suspend fun loadFiscalPrinters(token: String) {
        // No overlay; auto-pick allowed; auto-registration off.
        loadFiscalPrinterList(showBusy = false, token = token, allowAutoPick = true, allowAutoRegister = false)
    }

    /**
     * Opening or closing the scanner also clears the last scan flash.
     */
    fun openOrderQrScanner() {
        _orderQrScannerOpen.value = true
        _qrScanFlash.value = null
    }

    fun closeOrderQrScanner() {
        _orderQrScannerOpen.value = false
        _qrScanFlash.value = null
    }

    /**
     * Drops all scanned entries; lookups still running then find nothing to replace.
     */
    fun clearQrScannedOrders() {
        _qrScannedOrders.value = emptyList()
        _qrScanFlash.value = null
    }

    fun dismissQrScanFlash() {
        _qrScanFlash.value = null
    }

    /**
     * The entry is added at once as Resolving and completed in a coroutine. A code that already
     * carries an order id is matched against the session locally; otherwise the Raldavik API
     * resolves it.
     */
    fun onOrderQrScanned(raw: String) {
        // Codes without a parsable uuid are rejected before anything is added.
        val uuid =
                pl.raldavik.driver.util.QrOrderCodeParser.parseUuid(raw) ?: run {
                    _qrScanFlash.value = "Nieprawidłowy kod QR"
                    return
                }
        // Uuids are compared case-insensitively, so the same code scanned in another letter case
        // counts as a duplicate.
        if (_qrScannedOrders.value.any { it.uuid.equals(uuid, ignoreCase = true) }) {
            _qrScanFlash.value = "Już na liście"
            return
        }
        val pending =
                QrScannedOrder(
                        uuid = uuid,
                        rawCode = raw.trim(),
                        status = QrScanItemStatus.Resolving,
                )
        // Appended before the lookup, so the list shows the order right away.
        _qrScannedOrders.value = _qrScannedOrders.value + pending
        // When the code itself carries the order id no network call is needed.
        val orderId = QrOrderCodeParser.parseOid(raw)
        viewModelScope.launch {
            val snap = session.value
            val resolved =
                    if (orderId != null) {
                        DriverViewModelLogic.enrichScannedOrder(
                                pending,
                                snap,
                                orderId = orderId,
                                shortId = null,
                                ok = true,
                                error = null,
                        )
                    } else {
                        // Only the first result row is used; a failed call or an empty result
                        // marks the entry as an error with "rpc_error" as the fallback text.
                        val result = withContext(Dispatchers.IO) { resolveQrOrder(raw) }
                        val row = result.body?.results?.firstOrNull()
                        if (!result.ok || row == null) {
                            DriverViewModelLogic.enrichScannedOrder(
                                    pending,
                                    snap,
                                    orderId = null,
                                    shortId = null,
                                    ok = false,
                                    error = result.error ?: "rpc_error",
                            )
                        } else {
                            DriverViewModelLogic.enrichScannedOrder(
                                    pending,
                                    snap,
                                    orderId = row.orderId,
                                    shortId = row.shortId,
                                    ok = row.ok,
                                    error = row.error,
                            )
                        }
                    }
            // Replaced by uuid, so if the list was cleared meanwhile the result is dropped.
            _qrScannedOrders.value =
                    _qrScannedOrders.value.map { if (it.uuid.equals(uuid, ignoreCase = true)) resolved else it }
            // Any status other than Error counts as added.
            _qrScanFlash.value =
                    if (resolved.status != QrScanItemStatus.Error) {
                        "Dodano ${resolved.displayLabel}"
                    } else {
                        resolved.errorMessage ?: "Błąd"
                    }
        }
    }

    /**
     * Recomputes every scanned entry against the current session, for example after lists are
     * refreshed.
     */
    private fun rematchQrScannedAgainstSession() {
        val scanned = _qrScannedOrders.value
        if (scanned.isEmpty()) return
        _qrScannedOrders.value = DriverViewModelLogic.rematchScannedOrders(scanned, session.value)
    }

    /** Queues fiscalization for the orders on the QR scan list. */
    fun fiscalizeScannedQrOrders() {
        // Nothing is queued when no scanned entry yields an order id label.
        val ids = DriverViewModelLogic.fiscalOrderIdLabelsFromScanned(_qrScannedOrders.value)
        if (ids.isEmpty()) {
            _loginError.value = "Brak zamówień do fiskalizacji na liście skanów"
            return
        }
        enqueueFiscalForOrders(ids)
    }

    /**
     * Blocked while the driver has an unfinished trip, and when no scanned order is an unassigned
     * delivery.
     */
    fun createTripFromScannedQrOrders() {
        if (session.value.hasUnfinishedTrip) {
            _loginError.value = "Zakończ bieżący kurs przed utworzeniem nowego"
            return
        }
        val jobIds = DriverViewModelLogic.tripJobIdsFromScanned(_qrScannedOrders.value)
        if (jobIds.isEmpty()) {
            _loginError.value = "Brak nieprzypisanych dostaw wśród zeskanowanych zamówień"
            return
        }
        // The assignment is queued, not awaited; createTripFromJobs returns right after
        // enqueueing.
        viewModelScope.launch { createTripFromJobs(jobIds) }
    }

    /**
     * Sends the trimmed code as a one-element batch.
     */
    private suspend fun resolveQrOrder(raw: String): RaldavikApiClient.ApiResult<ResolveOrderQrResponse> {
        val payloads = listOf(raw.trim())
        return raldavikApi.resolveOrderQr(payloads)
    }

    /**
     * Focuses the optimistic trip id derived from the action's clientActionId, then clears and
     * closes the scanner.
     */
    private fun createTripFromJobs(jobIds: List<String>) {
        val action = MutationAction.AssignJobs(
            labelPl = "Przypisywanie ${jobIds.size} dostaw…",
            jobIds = jobIds
        )
        enqueueMutation(action)
        _focusTripId.value = OptimisticDeliveryOverlay.pendingTripId(action.clientActionId)
        clearQrScannedOrders()
        closeOrderQrScanner()
    }

    /**
     * Starts the service if needed, waits 400 ms, then asks it to reconnect, refresh lists and
     * flush the mutation queue. A desired on-duty state that the snapshot lost is re-applied, and
     * an update check follows.
     */
    fun retryConnection() {
        // Re-check connectivity before reconnecting.
        networkMonitor.refresh()
        viewModelScope.launch {
            if (DriverSessionService.instance == null) {
                DriverSessionService.start(getApplication())
                delay(400)
            }
            DriverSessionService.instance?.retryConnection()
            DriverSessionService.instance?.refreshLists()
            // Flush queued mutations.
            DriverSessionService.instance?.mutationQueue()?.kick()
            // The stored wish to be on duty wins over the snapshot, so a driver who went on duty
            // and lost it is put back on duty.
            if (store.onDutyDesired && !session.value.onDuty) {
                DriverSessionService.instance?.applyDutyDesired()
                DriverSessionService.liveSnapshot.value =
                        DriverSessionService.liveSnapshot.value.copy(onDuty = true)
            }
            // Silent update re-check.
            silentUpdateCheck()
        }
    }

    /** Optimistic "Wejdź do pracy": the change is queued as a mutation and confirmed later. */
    fun startDuty() {
        // Duty is refused without permissions; the driver is sent to the permission screen.
        if (!_permStatus.value.isSatisfied) {
            // Duty needs permissions — show the permission screen.
            _screen.value = Screen.Permissions
            return
        }
        // Persist the desired duty state.
        store.onDutyDesired = true
        // Immediate dashboard feedback.
        DriverSessionService.liveSnapshot.value =
                DriverSessionService.liveSnapshot.value.copy(onDuty = true)
        // The service is started before enqueueing; if its instance is not up yet,
        // enqueueMutations retries for a short while.
        DriverSessionService.start(getApplication())
        // Queue the duty change as a mutation.
        enqueueMutation(
                MutationAction.ChangeDuty(
                        labelPl = "Wejście do pracy…",
                        onDuty = true,
                ),
        )
        // Apply the desired duty state if the service is running.
        DriverSessionService.instance?.applyDutyDesired()
    }

    /** Optimistic "Zejdź z pracy": the change is queued when the service runs, otherwise sent directly. */
    fun stopDuty() {
        // Persist the desired duty state.
        store.onDutyDesired = false
        // The snapshot is set to off duty at once, before any server confirmation.
        DriverSessionService.liveSnapshot.value =
                DriverSessionService.liveSnapshot.value.copy(onDuty = false)
        // With the service running the change is queued; otherwise one direct request is sent with
        // no retry and no error shown.
        val service = DriverSessionService.instance
        if (service != null) {
            service.enqueueMutation(
                    MutationAction.ChangeDuty(
                            labelPl = "Zejście z pracy…",
                            onDuty = false,
                    ),
            )
            service.applyDutyDesired()
        } else {
            // Service not running — send the status change in the background, without queueing.
            val token = store.authToken
            val sid = store.staffId
            // Without a token or a positive staff id nothing is sent; only the local state
            // changes.
            if (!token.isNullOrBlank() && sid > 0L) {
                viewModelScope.launch(Dispatchers.IO) {
                    api.changeDriverStatus(token, sid, onDuty = false)
                }
            }
        }
    }

    /**
     * Queues the assignment and focuses the trip by its real id; unlike assignJobsToMe this makes
     * no unfinished-trip check.
     */
    fun assignTripToMe(tripId: String) {
        val id = tripId.trim()
        if (id.isEmpty()) return
        enqueueMutation(
                MutationAction.AssignTrip(
                        labelPl = "Przypisywanie kursu…",
                        tripId = id,
                ),
        )
        _focusTripId.value = id
    }

    fun assignJobToMe(jobId: String) {
        assignJobsToMe(listOf(jobId))
    }

    fun assignJobsToMe(jobIds: List<String>) {
        // Trims, drops blanks and duplicates. Example: [" 7 ", "7", ""] becomes ["7"], which gets
        // the singular label.
        val cleaned = jobIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (cleaned.isEmpty()) return
        if (session.value.hasUnfinishedTrip) {
            _loginError.value = "Zakończ bieżący kurs przed utworzeniem nowego"
            return
        }
        // One job gets the singular label, several get the count, e.g. "Przypisywanie 3 dostaw…".
        val label =
                if (cleaned.size == 1) {
                    "Przypisywanie dostawy…"
                } else {
                    "Przypisywanie ${cleaned.size} dostaw…"
                }
        val action =
                MutationAction.AssignJobs(
                        labelPl = label,
                        jobIds = cleaned,
                )
        enqueueMutation(action)
        // The trip does not exist yet, so the focus uses the optimistic pending id of this action.
        _focusTripId.value =
                pl.raldavik.driver.util.OptimisticDeliveryOverlay.pendingTripId(action.clientActionId)
    }

    /**
     * The trip is looked up by trimmed id among the driver's own trips; a missing trip or one that
     * cannot start is ignored silently.
     */
    fun startTrip(tripId: String) {
        val trip = session.value.myTrips.find { it.id == tripId.trim() } ?: return
        if (!trip.canStartTrip) return
        enqueueMutation(
                MutationAction.ChangeTripStatus(
                        labelPl = "Rozpoczynanie kursu…",
                        tripId = tripId.trim(),
                        tripStatus = "InProgress",
                ),
        )
    }

    /**
     * Navigation to unassigned jobs is triggered right after queueing, not after the server
     * confirms.
     */
    fun finishTrip(tripId: String) {
        val trip = session.value.myTrips.find { it.id == tripId.trim() } ?: return
        if (!trip.canFinishTrip) return
        enqueueMutation(
                MutationAction.ChangeTripStatus(
                        labelPl = "Kończenie kursu…",
                        tripId = tripId.trim(),
                        tripStatus = "Finished",
                ),
        )
        navigateToUnassignedJobsAfterTripFinished()
    }

    /**
     * Finds the trip holding the job, checks it may be marked delivered, and when it is the trip's
     * last open job appends a trip finish to the same batch.
     */
    fun markDelivered(jobId: String) {
        val id = jobId.trim()
        val trip = session.value.myTrips.firstOrNull { t -> t.jobs?.any { j -> j.id == id } == true }
        val job = trip?.jobs?.find { j -> j.id == id }
        if (job == null || trip == null || !job.canMarkDelivered(trip)) return

        // Decides whether this job closes the trip, so the trip finish is queued right behind it.
        val finishesTrip = DriverViewModelLogic.shouldFinishTripAfterTerminalJob(trip, id)
        val actions = mutableListOf<MutationAction>(
            MutationAction.ChangeJobStatus(
                labelPl = if (finishesTrip) "Dostarczanie i kończenie kursu…" else "Oznaczanie dostawy…",
                jobId = id,
                statusTag = "Delivered",
            ),
        )
        // Queued after the job change in one batch, so the queue receives the finish after the
        // delivery.
        if (finishesTrip) {
            actions.add(
                MutationAction.ChangeTripStatus(
                    labelPl = "Kończenie kursu…",
                    tripId = trip.id,
                    tripStatus = "Finished",
                ),
            )
        }
        enqueueMutations(actions)
        if (finishesTrip) {
            navigateToUnassignedJobsAfterTripFinished()
        }
    }

    /**
     * Same flow as markDelivered with the NotDelivered status, the reason's blame flag and label,
     * and an optional SMS to the customer.
     */
    fun markNotDelivered(jobId: String, reason: NotDeliveredReason, sendSms: Boolean) {
        val id = jobId.trim()
        val trip = session.value.myTrips.firstOrNull { t -> t.jobs?.any { j -> j.id == id } == true }
        val job = trip?.jobs?.find { j -> j.id == id }
        if (job == null || trip == null || !job.canMarkTerminalStatus(trip)) return

        val finishesTrip = DriverViewModelLogic.shouldFinishTripAfterTerminalJob(trip, id)
        val actions = mutableListOf<MutationAction>(
            MutationAction.ChangeJobStatus(
                labelPl = if (finishesTrip) "Niedostarczenie i kończenie kursu…" else "Oznaczanie niedostarczenia…",
                jobId = id,
                statusTag = "NotDelivered",
                notDeliveredGuilty = reason.guilty,
                notDeliveredReason = reason.reasonLabel,
            ),
        )
        if (finishesTrip) {
            actions.add(
                MutationAction.ChangeTripStatus(
                    labelPl = "Kończenie kursu…",
                    tripId = trip.id,
                    tripStatus = "Finished",
                ),
            )
        }
        enqueueMutations(actions)
        if (finishesTrip) {
            navigateToUnassignedJobsAfterTripFinished()
        }

        // The SMS is sent right after queueing and does not depend on the mutation's result.
        if (sendSms) {
            sendNotDeliveredSms(job, reason)
        }
    }

    /**
     * Needs a customer phone and an SMS key from the order; without either nothing is sent. A
     * refused permission or a failed send opens the SMS app with the text filled in instead.
     */
    private fun sendNotDeliveredSms(job: DeliveryJobUi, reason: NotDeliveredReason) {
        val phone = job.customerPhone?.trim().orEmpty()
        if (phone.isEmpty()) return
        val smsKey = SmsSender.resolveOrderSmsKey(job.fiscalOrderId, job.id) ?: return
        val app = getApplication<Application>()
        // When the SMS cannot be sent directly, let the driver send it from the SMS app.
        when (val result = SmsSender.sendNotDeliveredSms(app, phone, reason.smsBody, smsKey)) {
            SmsSendResult.PermissionDenied ->
                SmsSender.openSmsIntent(app, phone, reason.smsBody)
            is SmsSendResult.Failed ->
                SmsSender.openSmsIntent(app, phone, reason.smsBody)
            else -> Unit
        }
    }

    /**
     * Fetches pages of 20; a non-null q replaces the stored search.
     */
    fun loadGeocodeMisses(page: Int = 1, q: String? = null) {
        q?.let { geocodeSearchQuery = it.trim() }
        // Without configuration no request is made and the message explains why.
        if (!raldavikApi.isConfigured()) {
            _geocodeMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            return
        }
        viewModelScope.launch {
            _geocodeBusy.value = true
            _geocodeMessage.value = null
            val r = withContext(Dispatchers.IO) {
                raldavikApi.listGeocodeMisses(
                    page = page,
                    limit = 20,
                    q = geocodeSearchQuery.takeIf { it.isNotEmpty() }
                )
            }
            // Busy is cleared before the result is applied; a failure keeps the previous list and
            // paging.
            _geocodeBusy.value = false
            if (r.ok && r.body != null) {
                _geocodeMisses.value = r.body.data
                _geocodePagination.value = r.body.pagination
            } else {
                _geocodeMessage.value = r.error ?: "Nie udało się pobrać adresów"
            }
        }
    }

    /**
     * Saves a manual coordinate for an address; the author id is sent only for a positive staff
     * id. onDone reports success or failure to the caller.
     */
    fun saveManualPin(address: String, lat: Double, lng: Double, onDone: (Boolean) -> Unit = {}) {
        if (!raldavikApi.isConfigured()) {
            _geocodeMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            onDone(false)
            return
        }
        viewModelScope.launch {
            _geocodeBusy.value = true
            _geocodeMessage.value = null
            // A non-positive staff id means no author is known.
            val authorId = store.staffId.takeIf { it > 0L }?.toString()
            val r = withContext(Dispatchers.IO) {
                raldavikApi.upsertManualPin(
                    address = address,
                    lat = lat,
                    lng = lng,
                    staffId = authorId,
                    staffName = store.staffName,
                )
            }
            _geocodeBusy.value = false
            if (r.ok) {
                _geocodeMessage.value = "Pinezka zapisana"
                // Clearing the nav signature forces the overrides to be fetched again, so the new
                // pin reaches navigation at once.
                lastNavAddressSignature = ""
                refreshTipsAndNavForSession(session.value)
                // Reloads the page being viewed, so the pinned address can drop off the misses
                // list.
                loadGeocodeMisses(_geocodePagination.value.page)
                onDone(true)
            } else {
                _geocodeMessage.value = r.error ?: "Nie udało się zapisać pinezki"
                onDone(false)
            }
        }
    }

    fun clearGeocodeMessage() {
        _geocodeMessage.value = null
    }

    /**
     * Shift and ranking are fetched one after another; each succeeds or fails on its own. When
     * both fail, the shift error is the one shown.
     */
    fun loadMyShiftAndRanking() {
        if (!raldavikApi.isConfigured()) {
            _shiftMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            return
        }
        val staffId = store.staffId
        if (staffId <= 0L) {
            _shiftMessage.value = "Brak staffId — zaloguj się ponownie."
            return
        }
        viewModelScope.launch {
            _shiftBusy.value = true
            _shiftMessage.value = null
            val shiftResult = withContext(Dispatchers.IO) {
                raldavikApi.getMyShift(staffId.toString())
            }
            val rankResult = withContext(Dispatchers.IO) { raldavikApi.getRanking() }
            _shiftBusy.value = false

            if (shiftResult.ok && shiftResult.body != null) {
                _myShift.value = shiftResult.body
            } else {
                _shiftMessage.value = shiftResult.error ?: "Nie udało się pobrać zmiany"
            }
            if (rankResult.ok && rankResult.body != null) {
                _ranking.value = rankResult.body
            } else if (_shiftMessage.value == null) {
                _shiftMessage.value = rankResult.error ?: "Nie udało się pobrać rankingu"
            }
        }
    }

    fun clearShiftMessage() {
        _shiftMessage.value = null
    }

    fun clearTipMessage() {
        _tipMessage.value = null
    }

    /**
     * Lookup uses the trimmed address, the same key loadTipsForAddresses writes.
     */
    fun tipsForAddress(address: String): List<DriverAddressTipDto> =
        _tipsByAddress.value[address.trim()].orEmpty()

    /**
     * Returns the job unchanged without an override; otherwise a copy with the manual pin as
     * navigation coordinates.
     */
    fun jobForNavigation(job: DeliveryJobUi): DeliveryJobUi {
        val ov = _navOverrides.value[job.address.trim()] ?: return job
        return job.copy(navigationLat = ov.first, navigationLon = ov.second)
    }

    /**
     * Rejects an unconfigured API, a missing staff id or an empty body before any request; the
     * body is sent trimmed.
     */
    fun createAddressTip(address: String, body: String, phone: String?, restaurantId: Long?) {
        if (!raldavikApi.isConfigured()) {
            _tipMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            return
        }
        val staffId = store.staffId.takeIf { it > 0L } ?: run {
            _tipMessage.value = "Brak staffId — zaloguj się ponownie."
            return
        }
        val trimmed = body.trim()
        if (trimmed.isEmpty()) {
            _tipMessage.value = "Wpisz treść informacji"
            return
        }
        viewModelScope.launch {
            _tipBusy.value = true
            _tipMessage.value = null
            val result = withContext(Dispatchers.IO) {
                raldavikApi.createTip(
                    address = address,
                    body = trimmed,
                    staffId = staffId.toString(),
                    staffName = store.staffName,
                    phone = phone,
                    restaurantId = restaurantId,
                )
            }
            _tipBusy.value = false
            if (result.ok) {
                _tipMessage.value = "Zapisano info dla kierowców"
                // Clearing the signature makes the next refresh fetch tips again, so the new tip
                // shows up.
                lastTipAddressSignature = ""
                refreshTipsAndNavForSession(session.value)
            } else {
                _tipMessage.value = result.error ?: "Nie udało się zapisać"
            }
        }
    }

    /**
     * Builds a signature from the sorted addresses so a reordered list does not refetch. Tips and
     * navigation overrides each fetch only when their own signature changed; with no addresses
     * nothing is fetched and the previous data stays.
     */
    private fun refreshTipsAndNavForSession(snap: SessionSnapshot) {
        if (!raldavikApi.isConfigured()) return
        val addresses = collectJobAddresses(snap)
        if (addresses.isEmpty()) return
        val sig = addresses.sorted().joinToString("\u0000")
        if (sig != lastTipAddressSignature) {
            lastTipAddressSignature = sig
            // Tips and overrides load in separate coroutines and can finish in either order.
            viewModelScope.launch { loadTipsForAddresses(addresses) }
        }
        if (sig != lastNavAddressSignature) {
            lastNavAddressSignature = sig
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                    raldavikApi.resolveGeocodeAddresses(addresses)
                }
                val body = result.body
                if (result.ok && body != null) {
                    val overrides = mutableMapOf<String, Pair<Double, Double>>()
                    for (dto in body.results) {
                        val lat = dto.lat ?: continue
                        val lng = dto.lng ?: continue
                        // Only finite coordinates from manual pins count; other geocode sources
                        // are ignored.
                        if (!lat.isFinite() || !lng.isFinite() || dto.source != "manual") continue
                        val key = dto.address.trim()
                        if (key.isNotEmpty()) overrides[key] = lat to lng
                    }
                    // The whole map is replaced, so pins for addresses no longer present
                    // disappear; a failed call keeps the old map.
                    _navOverrides.value = overrides
                }
            }
        }
    }

    /**
     * Collects trimmed, non-empty addresses from the driver's trips and from unassigned jobs, in
     * that order, without duplicates, and keeps the first 50. Jobs inside unassigned trips are not
     * included.
     */
    private fun collectJobAddresses(snap: SessionSnapshot): List<String> {
        val seen = linkedSetOf<String>()
        for (trip in snap.myTrips) {
            for (job in trip.jobs) {
                job.address.trim().takeIf { it.isNotEmpty() }?.let { seen.add(it) }
            }
        }
        for (job in snap.unassignedJobs) {
            job.address.trim().takeIf { it.isNotEmpty() }?.let { seen.add(it) }
        }
        return seen.toList().take(50)
    }

    /**
     * A failed call leaves the current tips untouched.
     */
    private suspend fun loadTipsForAddresses(addresses: List<String>) {
        val result = withContext(Dispatchers.IO) {
            raldavikApi.listTips(addresses)
        }
        val payload = result.body
        if (!result.ok || payload == null) {
            return
        }
        val groups = LinkedHashMap<String, List<DriverAddressTipDto>>()
        // Grouped form: trimmed address keys, skipping groups that are blank or have no tips.
        if (payload.groups.isNotEmpty()) {
            for (g in payload.groups) {
                val address = g.address.trim()
                if (address.isNotEmpty() && g.tips.isNotEmpty()) {
                    groups[address] = g.tips
                }
            }
        } else {
            // Flat tips: group by raw address and key them by the caller's spelling when it matches
            for ((addr, groupTips) in payload.tips.groupBy { it.addressRaw }) {
                // Example: tips with addressRaw "MAIN ST 1" while the caller asked for "Main St 1"
                // are stored under "Main St 1"; an unmatched raw address is used as it is,
                // untrimmed.
                val matched = addresses.find { it.equals(addr, ignoreCase = true) } ?: addr
                groups[matched] = groupTips
            }
        }
        // Replaces every tip group at once with the result of this call.
        _tipsByAddress.value = groups
    }

    /**
     * Bez sesji: odtwórz sesję na urządzeniu skojarzonym przez PWA.
     */
    fun trySilentDeviceRelink() {
        // Asks the auth repository for a session tied to this device; failures go to the shift
        // message, not the login error.
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Szukam sesji na tym telefonie…"
            _shiftMessage.value = null
            val result = withContext(Dispatchers.IO) {
                // A new repository is created on each call.
                RaldavikAuthRepository(getApplication()).tryDeviceRelink()
            }
            _busy.value = false
            _busyLabel.value = null
            if (!result.ok) {
                _shiftMessage.value = result.error
                    ?: "Brak sesji na tym urządzeniu — zaloguj się hasłem lub kodem PIN aka."
                return@launch
            }
            // The session service starts only when the relink left a positive staffId; its first
            // snapshot then routes to Home through refreshGates.
            store.staffId.takeIf { it > 0 }?.let { DriverSessionService.start(getApplication()) }
            // A relinked session that already shows trips clears any leftover message.
            if (!session.value.myTrips.isNullOrEmpty()) {
                _shiftMessage.value = null
            }
        }
    }

    /**
     * Refreshes only the stored account id; without a token, on a failed call or with no positive
     * account id, nothing changes.
     */
    private suspend fun syncPwaSession() {
        val token = store.authToken?.takeIf { it.isNotBlank() } ?: return
        // The driver's own profile on the backend (GetStaffInfoRequest, which also sends this
        // device's info).
        val me = withContext(Dispatchers.IO) { api.getStaffInfo(token) }
        val payload = me.body
        if (!me.ok || payload == null) return
        val accountId = DriverViewModelLogic.extractAccountId(payload) ?: 0L
        if (accountId > 0L) {
            store.accountId = accountId
        }
    }

    /**
     * Jobs without a fiscal order id are ignored silently; a missing restaurant id is reported.
     * Example: forceReprint = true while multiple receipts are off gives no bypass, so
     * retryPrepare falls back to the job's needsReceiptRetry.
     */
    fun enqueueFiscalForJob(job: DeliveryJobUi, forceReprint: Boolean = false) {
        val fiscalOrderId = job.fiscalOrderId ?: return
        val rid = job.restaurantId?.takeIf { it > 0L }
        if (rid == null) {
            val msg = "Brak restaurantId dla zamówienia — odśwież listę dostaw."
            _loginError.value = msg
            _fiscalSetupMessage.value = msg
            return
        }
        val bypass = forceReprint && store.allowMultipleReceipts
        val targets = listOf(
            FiscalTarget(
                orderId = fiscalOrderId,
                restaurantId = rid,
                totalGrosze = job.fiscalTotalGrosze,
                retryPrepare = bypass || job.needsReceiptRetry,
                forceReprint = bypass,
            ),
        )
        // Queued with whatever account id the store currently holds.
        enqueueFiscalBatch(targets, store.accountId)
    }

    /**
     * Both calls do nothing when the service is not running.
     */
    fun cancelFiscal() {
        DriverSessionService.instance?.fiscalQueue()?.cancelCurrent()
    }

    fun dismissFiscalProgress() {
        DriverSessionService.instance?.fiscalQueue()?.dismissProgress()
    }

    /**
     * With Wi‑Fi on, a stored account id and a Posnet IP the orders are queued at once. Otherwise
     * staff info is fetched first, a missing IP is filled with the default, and then the same
     * checks decide.
     */
    fun enqueueFiscalForOrders(orderLabels: List<String>) {
        if (!networkMonitor.isWifiEnabled()) {
            val msg = "Włącz Wi‑Fi, żeby fiskalizować paragony (drukarka Posnet jest w sieci lokalu)."
            _loginError.value = msg
            _fiscalSetupMessage.value = msg
            return
        }
        val accountId = store.accountId
        val ip = store.fiscalPosnetIp?.trim()
        if (accountId > 0L && !ip.isNullOrEmpty()) {
            val targets = resolveFiscalTargets(orderLabels)
            if (targets.isEmpty()) {
                _loginError.value = MSG_FISCAL_NO_TARGETS
                return
            }
            enqueueFiscalBatch(targets, accountId)
            return
        }

        // The slow path runs in a coroutine because resolveStaffInfo suspends.
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Sprawdzanie konfiguracji fiskalnej…"
            if (!store.authToken.isNullOrBlank()) {
                resolveStaffInfo()
                // Only when a token exists; without one, a missing IP stays missing and the check
                // below reports it.
                if (store.fiscalPosnetIp.isNullOrBlank()) {
                    store.fiscalPosnetIp = FiscalPrinterMapper.DEFAULT_POSNET_NETWORK_IP
                }
            }
            _busy.value = false
            _busyLabel.value = null

            if (store.accountId <= 0L) {
                val msg = "Brak accountId — odśwież sesję / listę dostaw."
                _loginError.value = msg
                _fiscalSetupMessage.value = msg
                return@launch
            }
            if (store.fiscalPosnetIp.isNullOrBlank()) {
                val msg = "Brak IP Posnet — ustaw adres w Ustawieniach (druk z telefonu)."
                _loginError.value = msg
                _fiscalSetupMessage.value = msg
                return@launch
            }

            val targets = resolveFiscalTargets(orderLabels)
            if (targets.isEmpty()) {
                _loginError.value = MSG_FISCAL_NO_TARGETS
                return@launch
            }
            enqueueFiscalBatch(targets, store.accountId)
        }
    }

    /**
     * Labels that parse as a Long are used directly, others go through normalizeOrderId. Each
     * order must match a job by fiscalOrderId in the driver's trips, unassigned trips or
     * unassigned jobs and have a positive restaurant id; anything else is dropped without a
     * message.
     */
    private fun resolveFiscalTargets(orderLabels: List<String>): List<FiscalTarget> {
        val allJobs = buildList {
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
                retryPrepare = job.needsReceiptRetry
            )
        }
    }

    /**
     * Needs Wi‑Fi and a token; reloads printers, opens a TCP test to the chosen host and reports
     * the outcome with the venue claim state.
     */
    fun testFiscalPrinterConnection() {
        if (!networkMonitor.isWifiEnabled()) {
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
            val cachedPrinters = DriverSessionService.instance?.snapshotPrinters().orEmpty()
            val merged = FiscalPrinterMapper.mergeLists(rpcPrinters, cachedPrinters)
            _fiscalPrinters.value = merged
            reconcileCachedPrinter(merged)

            // Prefers the selected printer, then the first fiscal one in the merged list.
            val selected = merged.find { it.id == store.fiscalPrinterId }
                ?: merged.find { it.isFiscal }
            // A printer's own address wins over the stored IP or its default.
            val host = selected?.networkAddress?.trim()?.takeIf { it.isNotEmpty() }
                ?: store.fiscalPosnetIpOrDefault(FiscalPrinterMapper.DEFAULT_POSNET_NETWORK_IP)
            if (host.isBlank()) {
                _busy.value = false
                _busyLabel.value = null
                _fiscalSetupMessage.value = "Ustaw IP Posnet przed testem połączenia"
                reportFiscalSetupError(_fiscalSetupMessage.value, "fiscal_printer_test_no_ip")
                return@launch
            }

            val test = PosnetConnectionTester.testTcp(host)
            // A missing selection counts as no claim.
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
            // The signature combines host, TCP result and claim flag, and once = true is passed
            // with it.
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

    /**
     * The user-triggered refresh: overlay on, auto-pick on, no auto-registration.
     */
    fun refreshFiscalPrinter() {
        viewModelScope.launch {
            refreshFiscalPrinterList(
                showBusy = true,
                allowAutoRegister = false,
                allowAutoPick = true
            )
        }
    }

    /**
     * Returns at once with a message when there is no token; the load itself runs in a launched
     * coroutine.
     */
    fun refreshFiscalPrinterList(
        showBusy: Boolean = true,
        allowAutoRegister: Boolean = false,
        allowAutoPick: Boolean = true
    ) {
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

    /**
     * Loads staff info and printers, merges them with the service buffer, drops a stale selection,
     * optionally auto-picks, then tries per-account resolution and, if allowed, auto-registration.
     * It ends by writing the setup message.
     */
    private suspend fun loadFiscalPrinterList(
        showBusy: Boolean,
        token: String,
        allowAutoPick: Boolean,
        allowAutoRegister: Boolean,
    ) {
        if (showBusy) {
            _busy.value = true
            _busyLabel.value = "Odświeżanie listy drukarek…"
        }
        resolveStaffInfo()
        val printers = loadPrintersFromRpc(token)
        val snapshot = DriverSessionService.instance?.snapshotPrinters().orEmpty()
        val merged = FiscalPrinterMapper.mergeLists(printers, snapshot)
        _fiscalPrinters.value = merged
        reconcileCachedPrinter(merged)
        // Manual mode skips auto-pick entirely here.
        if (allowAutoPick && !store.fiscalPrinterManual) {
            applyAutoPickIfNeeded(merged)
        }
        var setupMsg: String? = null
        // The fallbacks run only when no printer is selected after the merge and auto-pick.
        if (store.fiscalPrinterId <= 0) {
            setupMsg = resolveFiscalPrinterForSession(token)
            if (store.fiscalPrinterId <= 0 && allowAutoRegister) {
                setupMsg = tryAutoRegisterFiscalPrinterAtSavedIp(token) ?: setupMsg
            }
        }
        if (showBusy) {
            _busy.value = false
            _busyLabel.value = null
        }
        // A null message becomes a ready or not-found text built from the current selection.
        updateFiscalSetupMessage(setupMsg)
    }

    /**
     * Only fiscal printers in the current list can be chosen. Choosing one makes the selection
     * manual, which stops auto-pick, and takes its address as the Posnet IP, keeping the stored IP
     * when the printer has none. The account id changes only for a positive printer account id.
     */
    fun selectFiscalPrinter(printerId: Long) {
        val selected = _fiscalPrinters.value.firstOrNull { it.id == printerId } ?: return
        if (!selected.isFiscal) return
        store.fiscalPosnetIp = selected.networkAddress ?: fiscalPosnetIp
        store.fiscalPrinterManual = true
        assignFiscalPrinterId(selected.id)
        store.fiscalPrinterLabel = selected.name
        if (selected.accountId > 0) {
            store.accountId = selected.accountId
        }
        updateFiscalSetupMessage(
            if (!selected.isFiscal) "Wybrano drukarkę niefiskalną — fiskalizacja może nie działać"
            else null
        )
    }

    /**
     * Deletes a listed printer on the server; a token is needed before anything runs.
     */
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
            // Falls back to the stored account id when the printer carries none.
            val accountIdForDelete = printer.accountId.takeIf { it > 0 } ?: store.accountId
            val result = withContext(Dispatchers.IO) {
                deleteFiscalPrinterRes(
                    token = token,
                    accountId = accountIdForDelete,
                    printerId = printerId
                )
            }
            // Success needs both HTTP success and no RPC failure tag in the body.
            if (result.ok && !ReposRpcResult.isFailure(result.body)) {
                if (store.fiscalPrinterId == printerId) {
                    assignFiscalPrinterId(0L)
                    store.fiscalPrinterLabel = null
                    store.fiscalPrinterManual = true
                    store.fiscalSkipAutoRegister = true
                }
                // Reloads with auto-pick and auto-registration off, so deleting the selected
                // printer does not bring back another one at once.
                loadFiscalPrinterList(showBusy = false, token = token, allowAutoPick = false, allowAutoRegister = false)
                _busy.value = false
                _busyLabel.value = null
                _fiscalSetupMessage.value = "Usunięto ${printer.name}"
            } else {
                _busy.value = false
                _busyLabel.value = null
                // An RPC result tag comes first, then the client error, then the HTTP status.
                val rpcTag = ReposRpcResult.rpcResultTag(result.body)
                val msg = when {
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

    /**
     * A given error wins; otherwise a selected printer gives a ready text, from the list entry or
     * from the stored summary and IP. Errors and the not-found text are also reported.
     */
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
     * Maps a setup message to a report code by substring, first match wins. Example: "Brak
     * accountId z RePOS — sprawdź konto kierowcy w panelu" gives fiscal_no_account_id.
     */
    private fun fiscalSetupErrorCode(message: String): String = when {
        // The escape is a non-breaking hyphen, matching how "Wi‑Fi" is spelled in this file's
        // messages; a plain hyphen would not match.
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

    /**
     * The stored printer and account ids are appended after extra, so on a key clash the store
     * values win.
     */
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

    /**
     * A plain call to the client; the caller wraps it in the IO dispatcher.
     */
    private fun deleteFiscalPrinterRes(
        token: String,
        accountId: Long,
        printerId: Long
    ): ReposApiClient.RpcResult = api.deletePrinter(token, accountId, printerId)

    /**
     * Fiscal bootstrap is a printer list refresh with auto-pick on and auto-registration off.
     */
    fun bootstrapFiscalConfig(showBusy: Boolean = true) {
        refreshFiscalPrinterList(showBusy = showBusy, allowAutoRegister = false)
    }

    /**
     * Plain text for the settings screen.
     */
    val accountIdSummary: String
        get() = if (store.accountId > 0L) {
            store.accountId.toString()
        } else {
            "Brak — odśwież konfigurację"
        }

    /**
     * A stored Posnet IP wins over the selected printer's label; with neither, a prompt to set the
     * IP.
     */
    val fiscalPrinterSummary: String
        get() {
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

    /**
     * A one-time snapshot read from the store and monitor; it does not recompose on change.
     */
    val canFiscalize: Boolean
        get() = DriverViewModelLogic.canFiscalize(
            wifiEnabled = networkMonitor.isWifiEnabled(),
            accountId = store.accountId,
            fiscalPrinterId = store.fiscalPrinterId,
            fiscalIpConfigured = store.fiscalPosnetIpOrDefault(FiscalPrinterMapper.DEFAULT_POSNET_NETWORK_IP).isNotEmpty(),
            fiscalPrinters = _fiscalPrinters.value
        )

    /**
     * Recomposes when Wi‑Fi or the printer list changes; the account, printer id and IP are read
     * from the store on each recomposition.
     */
    @Composable
    fun collectCanFiscalize(): Boolean {
        val wifi by wifiEnabled.collectAsStateWithLifecycle()
        val printers by fiscalPrinters.collectAsStateWithLifecycle()
        return DriverViewModelLogic.canFiscalize(
            wifiEnabled = wifi,
            accountId = accountId,
            fiscalPrinterId = fiscalPrinterId,
            fiscalIpConfigured = !fiscalPosnetIp.orEmpty().trim().isEmpty(),
            fiscalPrinters = printers
        )
    }

    /**
     * Without a running service nothing is queued and nothing is shown. Orders already busy in the
     * fiscal queue are skipped.
     */
    private fun enqueueFiscalBatch(targets: List<FiscalTarget>, accountId: Long) {
        val service = DriverSessionService.instance ?: return
        val queue = service.fiscalQueue()
        val busyIds = queue.busyOrderIds.value
        // Orders already being fiscalized are skipped.
        val items = targets.mapNotNull { t ->
            val idStr = t.orderId.toString()
            // Matching uses the string form of orderId, because busyOrderIds holds the same
            // strings that are sent as orderId.
            if (idStr in busyIds) {
                null
            } else {
                FiscalQueue.Item(
                    orderId = idStr,
                    restaurantId = t.restaurantId,
                    totalGrosze = t.totalGrosze,
                    retryPrepare = t.retryPrepare || t.forceReprint,
                    forceReprint = t.forceReprint,
                    accountId = accountId
                )
            }
        }
        if (items.isEmpty()) {
            // When every target was skipped only because it is already busy, this returns quietly;
            // the error appears only for an empty input or no busy orders.
            if (targets.isNotEmpty() && busyIds.isNotEmpty()) return
            _loginError.value = "Brak poprawnych numerów zamówień do fiskalizacji"
            return
        }
        queue.enqueue(items)
    }

    /**
     * The same path as the automatic download.
     */
    fun installUpdate() {
        startUpdateDownload()
    }

    /**
     * Refuses without a manifest, while a download runs, when progress is already above 0, or
     * without an installer launcher.
     */
    fun startUpdateDownload() {
        val manifest = _updateManifest.value ?: return
        if (updateDownloadInFlight) return
        // Success leaves the last percent in place, so after a finished download this blocks
        // further starts until progress is reset.
        if ((_updateDownloadProgress.value ?: 0) > 0) return
        val launcher = installIntentLauncher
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
                launchInstall = launcher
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
            updateDownloadInFlight = false
        }
    }

    private fun enqueueMutation(action: MutationAction) {
        enqueueMutations(listOf(action))
    }

    /** Przekazuje mutacje do kolejki w [DriverSessionService]; nie czeka na ich wynik. */
    private fun enqueueMutations(actions: List<MutationAction>) {
        // An empty list is ignored.
        if (actions.isEmpty()) return
        // When the service exists the actions go straight to it.
        DriverSessionService.instance?.enqueueMutations(actions)?.let { return }
        // Brak instancji → wymuś start usługi i ponów po pojawieniu się instancji (do 20 prób co 100 ms).
        DriverSessionService.start(getApplication())
        viewModelScope.launch {
            // Up to 20 tries 100 ms apart, about 2 s in all, waiting for the service instance.
            repeat(20) {
                DriverSessionService.instance?.let { it.enqueueMutations(actions); return@launch }
                delay(100)
            }
            // Every try failed, so the driver sees the error and the actions are lost.
            _loginError.value = MSG_SESSION_SERVICE_GONE
            errorReporter.report(
                category = "mutation_queue",
                severity = "error",
                message = "Mutation enqueue failed — session service missing",
                errorCode = "mutation_enqueue_no_service"
            )
        }
    }

    private fun mutate(label: String, block: suspend (String, Long) -> ReposApiClient.RpcResult) {
        viewModelScope.launch {
            runMutation(label, block)
        }
    }

    /** Ten sam flow co [mutate], ale zwraca wynik; bez tokenu sesji zwraca null. */
    private suspend fun runMutation(label: String, block: suspend (String, Long) -> ReposApiClient.RpcResult): ReposApiClient.RpcResult? {
        val token = store.authToken ?: return null
        val staffId = store.staffId
        _busy.value = true
        _busyLabel.value = label
        DriverSessionService.instance?.setMutation(true, label)
        val result = withContext(Dispatchers.IO) { block(token, staffId) }
        _busy.value = false
        _busyLabel.value = null
        DriverSessionService.instance?.setMutation(false, null)
        if (!result.ok) {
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
        // Session-category warning, used for every failed login step.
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

        repeat(20) {
            val found = DriverViewModelLogic.findTripIdForJobs(session.value.myTrips, wanted)
            if (found != null) {
                _focusTripId.value = found
                return
            }
            DriverSessionService.instance?.refreshLists()
            delay(300)
        }

        // 3) Ostatnia próba po wyczerpaniu ponowień.
        val finalFound = DriverViewModelLogic.findTripIdForJobs(session.value.myTrips, wanted)

        if (finalFound != null) {
            _focusTripId.value = finalFound
        }
    }

    /**
     * Registers a network Posnet at the saved IP with AddPrinterRequest when the account has no
     * printer at that IP, and selects it. Returns a setup message, or null once a printer is set.
     */
    private suspend fun tryAutoRegisterFiscalPrinterAtSavedIp(token: String): String? {
        // A manually entered IP or a deleted printer turns auto-registration off.
        if (store.fiscalSkipAutoRegister) return null
        // Without a saved IP nothing is registered and no message is returned.
        val ip = store.fiscalPosnetIp?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val accountId = store.accountId
        // An account id is needed to list or add printers.
        if (accountId <= 0L) return "Brak accountId z RePOS — sprawdź konto kierowcy w panelu"
        val listResult = withContext(Dispatchers.IO) { api.getPrintersForAccount(token, accountId) }
        var resolution = DriverViewModelLogic.resolveOrRegisterFiscalPrinter(
            DriverViewModelLogic.ResolveOrRegisterInput(ip, accountId, listResult),
        )
        // Registration is tried only when resolving against the existing list says the printer is
        // missing.
        if (DriverViewModelLogic.shouldRegisterFiscalPrinter(resolution.message)) {
            // The hybrid body goes first; the flat one is sent only when the server refuses it.
            for (params in FiscalAddPrinterPayload.addPrinterVariants(accountId, ip)) {
                // After each add the list is fetched again only when the add succeeded.
                val addResult = withContext(Dispatchers.IO) { api.addPrinter(token, params) }
                val refreshed = if (addResult.ok) {
                    withContext(Dispatchers.IO) { api.getPrintersForAccount(token, accountId) }
                } else {
                    null
                }
                resolution = DriverViewModelLogic.resolveOrRegisterFiscalPrinter(
                    DriverViewModelLogic.ResolveOrRegisterInput(ip, accountId, listResult, addResult, refreshed),
                )
                // The first variant accepted without an RPC failure ends the loop; later variants
                // are tried only after a refusal.
                if (addResult.ok && !ReposRpcResult.isFailure(addResult.body)) break
            }
        }
        // Without a printer the resolution's message goes back to loadFiscalPrinterList.
        val printer = resolution.printer ?: return resolution.message
        // The new printer is merged into the existing list, not replacing it.
        _fiscalPrinters.value = FiscalPrinterMapper.mergeLists(_fiscalPrinters.value, resolution.printers)
        assignFiscalPrinterId(printer.id)
        store.fiscalPrinterLabel = printer.name
        return null
    }

    /**
     * Same store-then-flow pattern as the other settings setters.
     */
    fun setFiscalTestNonFiscalPrints(enabled: Boolean) {
        store.fiscalTestNonFiscalPrints = enabled
        _fiscalTestNonFiscalPrints.value = enabled
    }

    /** Zamówienie do fiskalizacji. */
    private data class FiscalTarget(
        val orderId: Long,
        val restaurantId: Long,
        val totalGrosze: Long? = null,
        val retryPrepare: Boolean = false,
        val forceReprint: Boolean = false,
    )

}

/**
 * Used by both enqueueFiscalForOrders paths when no label yields a target.
 */
private const val MSG_FISCAL_NO_TARGETS =
    "Brak poprawnych zamówień do fiskalizacji (orderId / restaurantId)"
