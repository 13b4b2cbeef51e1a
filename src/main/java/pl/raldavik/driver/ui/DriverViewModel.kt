package pl.raldavik.driver.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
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
import pl.raldavik.driver.data.mutation.MutationQueue
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.raldavik.DriverAddressTipDto
import pl.raldavik.driver.data.raldavik.DriverMyShiftDto
import pl.raldavik.driver.data.raldavik.DriverRankingDto
import pl.raldavik.driver.data.raldavik.GeocodeCacheEntryDto
import pl.raldavik.driver.data.raldavik.GeocodeCachePaginationDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient
import pl.raldavik.driver.service.UpdateManager
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.NetworkMonitor
import pl.raldavik.driver.util.PermissionGpsGate

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The stores and clients must be declared above the flows, because property initializers run
     * in order and several flows below read initial values from store during construction.
     */
    internal val store = SecureSessionStore(application)
    internal val api = ReposApiClient(application)
    internal val raldavikApi = RaldavikApiClient(application)
    private val updates = UpdateManager(application)
    private val errorReporter = DriverErrorReporter.get()

    enum class Screen {
        Permissions,
        UpdateRequired,
        Login,
        Home,
    }

    companion object {
        // Odstęp ponownej próby aktualizacji OTA w tle (20 min).
        private const val OTA_BACKGROUND_RETRY_MS = 20 * 60 * 1000L
    }

    // Gate poziomu repos-driver: Permissions -> UpdateRequired (opcjonalny) -> Login -> Home.
    private val _screen = MutableStateFlow(Screen.Permissions)
    val screen = _screen.asStateFlow()

    /**
     * Checked once at construction; the value changes only when the flow is set again.
     */
    private val _permStatus = MutableStateFlow(PermissionGpsGate.check(application))
    val permStatus = _permStatus.asStateFlow()
    private val _enableSounds = MutableStateFlow(store.enableSounds)
    val enableSounds = _enableSounds.asStateFlow()
    private val _allowMultipleReceipts = MutableStateFlow(store.allowMultipleReceipts)
    val allowMultipleReceipts = _allowMultipleReceipts.asStateFlow()
    private val _notifyNewDeliveries = MutableStateFlow(store.notifyNewDeliveries)
    val notifyNewDeliveries = _notifyNewDeliveries.asStateFlow()
    // Opcjonalny "Niefiskalny (mały)" na testowym wydruku fiskalnym.
    private val _fiscalTestNonFiscalPrints = MutableStateFlow(store.fiscalTestNonFiscalPrints)
    val fiscalTestNonFiscalPrints = _fiscalTestNonFiscalPrints.asStateFlow()
    private val _completedFilter = MutableStateFlow(runCatching { CompletedDisplayFilter.valueOf(store.completedDisplayFilter) }.getOrDefault(CompletedDisplayFilter.Today))
    val completedFilter = _completedFilter.asStateFlow()
    private val _updateManifest = MutableStateFlow<VersionManifest?>(null)
    val updateManifest = _updateManifest.asStateFlow()
    private val _softUpdateAvailable = MutableStateFlow(false)
    val softUpdateAvailable = _softUpdateAvailable.asStateFlow()
    private val _updateMessage = MutableStateFlow("")
    val updateMessage = _updateMessage.asStateFlow()
    private val _updateDownloadProgress = MutableStateFlow(0)
    val updateDownloadProgress = _updateDownloadProgress.asStateFlow()
    private val _updateNeedsInstallPermission = MutableStateFlow(false)
    val updateNeedsInstallPermission = _updateNeedsInstallPermission.asStateFlow()
    private val _updateCheckWarning = MutableStateFlow("")
    val updateCheckWarning = _updateCheckWarning.asStateFlow()
    /**
     * Plain fields rather than flows, so the UI never observes them; they are only read and
     * written inside this class.
     */
    private var gatesRefreshInFlight = false
    private var installIntentLauncher: ((Intent) -> Unit)? = null
    private var updateDownloadInFlight = false

    /**
     * Internal rather than private, so other code in the module can write it; the UI reads
     * loginError.
     */
    internal val _loginError = MutableStateFlow("")
    val loginError = _loginError.asStateFlow()
    
    private val _loginHint = MutableStateFlow("")
    val loginHint = _loginHint.asStateFlow()

    private val _smsCodeSent = MutableStateFlow(false)
    val smsCodeSent = _smsCodeSent.asStateFlow()
    
    internal val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    internal val _busyLabel = MutableStateFlow("")
    val busyLabel = _busyLabel.asStateFlow()
    internal val _focusTripId = MutableStateFlow("")
    val focusTripId = _focusTripId.asStateFlow()
    /**
     * StateFlow drops a value equal to the current one, so a counter rather than a boolean lets
     * every new request emit, even when the screen is already open.
     */
    private val _openUnassignedJobsEpoch = MutableStateFlow(0L)
    val openUnassignedJobsEpoch = _openUnassignedJobsEpoch.asStateFlow()

    private val _fiscalSetupMessage = MutableStateFlow("")
    val fiscalSetupMessage = _fiscalSetupMessage.asStateFlow()
    internal val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
    val fiscalPrinters = _fiscalPrinters.asStateFlow()
    /**
     * -1L marks no printer selected; real ids are expected to differ from it.
     */
    private val _selectedFiscalPrinterId = MutableStateFlow(-1L)
    val selectedFiscalPrinterId = _selectedFiscalPrinterId.asStateFlow()
    private val _printersEnabledWarning = MutableStateFlow("")
    val printersEnabledWarning = _printersEnabledWarning.asStateFlow()

    /**
     * -1L marks no terminal id known yet.
     */
    private val _reposTerminalId = MutableStateFlow(-1L)
    val reposTerminalId = _reposTerminalId.asStateFlow()

    private val _geocodeMisses = MutableStateFlow<List<GeocodeCacheEntryDto>>(emptyList())
    val geocodeMisses = _geocodeMisses.asStateFlow()

    private val _geocodePagination = MutableStateFlow<GeocodeCachePaginationDto?>(null)
    val geocodePagination = _geocodePagination.asStateFlow()

    private val _geocodeBusy = MutableStateFlow(false)
    val geocodeBusy = _geocodeBusy.asStateFlow()

    private val _geocodeMessage = MutableStateFlow("")
    val geocodeMessage = _geocodeMessage.asStateFlow()

    internal var geocodeSearchQuery: String = ""

    private val _myShift = MutableStateFlow<DriverMyShiftDto?>(null)
    val myShift = _myShift.asStateFlow()

    private val _ranking = MutableStateFlow<DriverRankingDto?>(null)
    val ranking = _ranking.asStateFlow()

    private val _shiftBusy = MutableStateFlow(false)
    val shiftBusy = _shiftBusy.asStateFlow()

    private val _shiftMessage = MutableStateFlow("")
    val shiftMessage = _shiftMessage.asStateFlow()

    /**
     * Keyed by an address string; each key maps to the tips listed for it.
     */
    internal val _tipsByAddress = MutableStateFlow<Map<String, List<DriverAddressTipDto>>>(emptyMap())
    val tipsByAddress = _tipsByAddress.asStateFlow()

    private val _tipMessage = MutableStateFlow("")
    val tipMessage = _tipMessage.asStateFlow()

    private val _tipBusy = MutableStateFlow(false)
    val tipBusy = _tipBusy.asStateFlow()

    // Stan skanera QR zamówień: czy ekran jest otwarty, lista zeskanowanych
    // zamówień oraz komunikat po skanie.
    private val _orderQrScannerOpen = MutableStateFlow(false)
    val orderQrScannerOpen = _orderQrScannerOpen.asStateFlow()
    private val _qrScannedOrders =
        MutableStateFlow<List<DriverViewModelLogic.QrScannedOrder>>(emptyList())
    val qrScannedOrders = _qrScannedOrders.asStateFlow()
    private val _qrScanFlash = MutableStateFlow("")
    val qrScanFlash = _qrScanFlash.asStateFlow()

    /**
     * Each string key maps to a pair of doubles.
     */
    private val _navOverrides = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    val navOverrides = _navOverrides.asStateFlow()

    private var lastTipAddressSignature: String = ""
    private var lastNavAddressSignature: String = ""

    /**
     * Eager sharing with snapshotSync() as the start value means session.value holds the stored
     * session as soon as the ViewModel exists, before sessionFlow() emits, and the flow keeps
     * collecting for the whole viewModelScope lifetime.
     */
    val session: StateFlow<SessionSnapshot> = store.sessionFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, store.snapshotSync())

    val networkMonitor = NetworkMonitor(application)
    val networkOnline = networkMonitor.onlineFlow
    val wifiEnabled = networkMonitor.wifiEnabledFlow

    /**
     * Seeded from the persisted queue at construction, so pending actions from an earlier run show
     * up right away. pendingMutations is typed as read-only StateFlow while the internal mutable
     * flow stays writable within the module.
     */
    internal val _pendingMutations = MutableStateFlow(MutationQueue.pendingList(store))
    val pendingMutations: StateFlow<List<MutationActionUi>> = _pendingMutations

}
