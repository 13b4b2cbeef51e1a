package pl.raldavik.driver.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.data.mutation.MutationActionUi
import pl.raldavik.driver.data.raldavik.DriverAddressTipDto
import pl.raldavik.driver.data.raldavik.DriverMyShiftDto
import pl.raldavik.driver.data.raldavik.DriverRankingDto
import pl.raldavik.driver.data.raldavik.GeocodeCacheEntryDto
import pl.raldavik.driver.data.raldavik.GeocodeCachePaginationDto
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.util.InstallPackagesGate
import pl.raldavik.driver.util.NetworkMonitor
import pl.raldavik.driver.util.PermissionGpsGate

class DriverViewModel(application: Application) : AndroidViewModel(application) {

  private val store = SecureSessionStore(application)

  enum class Screen {
    Permissions,
    UpdateRequired,
    Login,
    Home,
  }

  private val _screen = MutableStateFlow(Screen.Permissions)
  val screen: StateFlow<Screen> = _screen

  val permStatus: StateFlow<PermissionGpsGate.Status> = AppSettings.permStatus
  val enableSounds = AppSettings.enableSounds
  val allowMultipleReceipts = AppSettings.allowMultipleReceipts
  val notifyNewDeliveries = AppSettings.notifyNewDeliveries
  val fiscalTestNonFiscalPrints = AppSettings.fiscalTestNonFiscalPrints
  val completedFilter: StateFlow<CompletedDisplayFilter> = AppSettings.completedFilter

  val updateManifest: StateFlow<VersionManifest?> = AppSettings.updateManifest
  val softUpdateAvailable = AppSettings.softUpdateAvailable
  val updateMessage = AppSettings.updateMessage
  val updateDownloadProgress = AppSettings.updateDownloadProgress
  val updateNeedsInstallPermission = AppSettings.updateNeedsInstallPermission

  private val _updateCheckWarning = MutableStateFlow<String?>(null)
  val updateCheckWarning: StateFlow<String?> = _updateCheckWarning
  fun dismissUpdateCheckWarning() {
    _updateCheckWarning.value = null
  }

  val deviceSummary: String
    get() = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

  private var installIntentLauncher: ((Intent) -> Unit)? = null

  fun setInstallIntentLauncher(launcher: (Intent) -> Unit) {
    installIntentLauncher = launcher
  }

  fun openInstallPermissionSettings() {
    val app = getApplication<Application>()
    val intent = InstallPackagesGate.intentManageUnknownSources(app).apply {
      // Started from the application context, which has no activity task, so the new-task flag is
      // needed.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    app.startActivity(intent)
  }

  val staffName: String get() = store.staffName
  val staffId: Long get() = store.staffId
  val accountId: Long get() = store.accountId
  val fiscalPrinterId: Long get() = store.fiscalPrinterId

  private fun assignFiscalPrinterId(id: Long) {
    store.fiscalPrinterId = id
    _selectedFiscalPrinterId.value = id
  }

  private val _reposTerminalId = MutableStateFlow<Long?>(null)
  val reposTerminalId: StateFlow<Long?> = _reposTerminalId

  private fun persistReposTerminalId(body: JsonElement?) {
    persistReposTerminalId(DriverViewModelLogic.extractTerminalId(body))
  }

  private fun persistReposTerminalId(terminalId: Long?) {
    // Null, zero and negative ids are ignored, so a reply without a terminal id never erases one
    // already stored.
    if (terminalId != null && terminalId > 0) {
      store.reposTerminalId = terminalId
      _reposTerminalId.value = terminalId
    }
  }

  fun getFiscalPosnetIp(): String = store.fiscalPosnetIpOrDefault("192.168.1.30")

  fun onFiscalSettingsVisible() {
    refreshFiscalPrinterList(false)
  }

  fun saveFiscalPrinterByIp(posnetIp: String) {
    // Posnet sits on the local network, so without Wi-Fi nothing is saved and the user sees the
    // message while the error is also reported with its code.
    if (!networkMonitor.isWifiEnabled()) {
      _fiscalSetupMessage.value =
        "Fiskalizacja wymaga włączonego Wi‑Fi (Posnet jest w sieci lokalu)"
      reportFiscalSetupError(
        "Fiskalizacja wymaga włączonego Wi‑Fi (Posnet jest w sieci lokalu)",
        "fiscal_wifi_required",
      )
      return
    }
    // A blank field falls back to the same default address that getFiscalPosnetIp returns when
    // nothing is stored.
    val ip = posnetIp.trim().ifBlank { "192.168.1.30" }
    // Manually entered IP: the phone prints over TCP itself, no automatic registration.
    store.fiscalPosnetIp = ip
    store.fiscalPrinterManual = true
    // Manual and skip-auto-register are set together so that automatic printer registration does
    // not replace the entered address.
    store.fiscalSkipAutoRegister = true
    store.fiscalPrinterLabel = "Posnet $ip (TCP z telefonu)"
    _fiscalSetupMessage.value =
      "Zapisano IP Posnet: $ip (druk z telefonu, bez rejestracji w RePOS)"
    // Staff info is resolved again after saving so the rest of the state reflects the new printer
    // setup.
    viewModelScope.launch { resolveStaffInfo() }
  }

  val geocodeMisses: StateFlow<List<GeocodeCacheEntryDto>> = AddressGeocodeFeature.misses
  val geocodePagination: StateFlow<GeocodeCachePaginationDto?> = AddressGeocodeFeature.pagination
  val geocodeBusy: StateFlow<Boolean> = AddressGeocodeFeature.busy
  val geocodeMessage: StateFlow<String?> = AddressGeocodeFeature.message

  val myShift: StateFlow<DriverMyShiftDto?> = DriverShiftFeature.state.myShift
  val ranking: StateFlow<DriverRankingDto?> = DriverShiftFeature.state.ranking
  val shiftBusy: StateFlow<Boolean> = DriverShiftFeature.state.busy
  val shiftMessage: StateFlow<String?> = DriverShiftFeature.state.message

  val tipsByAddress: StateFlow<Map<String, List<DriverAddressTipDto>>> = DriverShiftFeature.tipsByAddress
  val tipMessage: StateFlow<String?> = DriverShiftFeature.tipMessage
  val tipBusy: StateFlow<Boolean> = DriverShiftFeature.tipBusy

  /**
   * Exposed read-only with no mutable handle kept here, so these flows stay at their initial
   * values from this class.
   */
  val orderQrScannerOpen: StateFlow<Boolean> = MutableStateFlow(false)
  val qrScannedOrders: StateFlow<List<DriverViewModelLogic.QrScannedOrder>> = MutableStateFlow(emptyList())
  val qrScanFlash: StateFlow<String?> = MutableStateFlow(null)

  internal val _focusTripId = MutableStateFlow<String?>(null)
  val focusTripId: StateFlow<String?> = _focusTripId
  private val _openUnassignedJobsEpoch = MutableStateFlow(0L)
  val openUnassignedJobsEpoch: StateFlow<Long> = _openUnassignedJobsEpoch

  fun clearFocusTrip() {
    _focusTripId.value = null
  }

  private fun navigateToUnassignedJobsAfterTripFinished() {
    // A counter rather than a flag: every finished trip bumps it to a new value, so observers
    // react even to repeat requests.
    _openUnassignedJobsEpoch.value += 1L
  }

  val navOverrides: StateFlow<Map<String, Pair<Double, Double>>> = NavOverrideStore.overrides

  val session: StateFlow<SessionSnapshot?> = DriverSessionService.liveSnapshot
  private val _fiscalPrinters = MutableStateFlow<List<FiscalPrinterUi>>(emptyList())
  val fiscalPrinters: StateFlow<List<FiscalPrinterUi>> = _fiscalPrinters
  /**
   * Seeded from the stored id at construction; assignFiscalPrinterId keeps the store and this flow
   * in step, so writes should go through it rather than one side alone.
   */
  private val _selectedFiscalPrinterId = MutableStateFlow(fiscalPrinterId)
  val selectedFiscalPrinterId: StateFlow<Long> = _selectedFiscalPrinterId

  private val _fiscalSetupMessage = MutableStateFlow<String?>(null)
  val fiscalSetupMessage: StateFlow<String?> = _fiscalSetupMessage

  val busy = _busy
  val busyLabel = _busyLabel
  internal val _loginError = MutableStateFlow<String?>(null)
  val loginError: StateFlow<String?> = _loginError

  private val _loginHint = MutableStateFlow<String?>(null)
  val loginHint: StateFlow<String?> = _loginHint

  private val _smsCodeSent = MutableStateFlow(false)
  val smsCodeSent: StateFlow<Boolean> = _smsCodeSent

  private val networkMonitor = NetworkMonitor(application)
  val networkOnline: StateFlow<Boolean> = networkMonitor.online
  val wifiEnabled: StateFlow<Boolean> = networkMonitor.wifiEnabled
  /**
   * Eagerly started so the warning is computed from the first values without waiting for a
   * collector; null until both flows emit.
   */
  val printersEnabledWarning: StateFlow<String?> =
    combine(wifiEnabled, enableSounds) { wifi, enabled ->
      DriverViewModelLogic.printersEnabledWarning(wifi, enabled)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
  val pendingMutations: StateFlow<List<MutationActionUi>> = DriverMutationFeature.pendingMutations

  /** Merges printers announced over the session socket into the current list. */
  private fun mergeWsPrintersIntoList() {
    val wsPrinters = DriverSessionService.instance?.snapshotPrinters() ?: emptyList()
    // An empty socket list leaves the current list and selection untouched instead of wiping
    // printers loaded another way.
    if (wsPrinters.isEmpty()) return
    val merged = FiscalPrinterMapper.mergeLists(_fiscalPrinters.value, wsPrinters)
    _fiscalPrinters.value = merged
    // Reconciling before auto-pick lets a stale stored id be cleared first, so the auto-pick step
    // sees no selection and can choose again.
    reconcileCachedPrinter(merged)
    applyAutoPickIfNeeded(merged)
  }

  /** Clears the stored printer when it is no longer in the list. */
  private fun reconcileCachedPrinter(fiscalPrinters: List<FiscalPrinterUi>) {
    // Zero or below means no printer is chosen, so there is nothing to reconcile.
    if (store.fiscalPrinterId <= 0L) return
    if (fiscalPrinters.any { it.id == store.fiscalPrinterId }) return
    // The stored label and manual flag describe the dropped printer, so they are cleared together
    // with the id.
    assignFiscalPrinterId(0L)
    store.fiscalPrinterLabel = null
    if (store.fiscalPrinterManual) {
      store.fiscalPrinterManual = false
    }
  }

  private fun onSessionExpired(message: String) {
    // Duty stops before the service is stopped and the snapshot reset, and the screen switches to
    // Login with the error already set, so the login view opens showing why.
    stopDuty()
    DriverSessionService.stop(getApplication<Application>())
    resetSmsLoginStep()
    _loginError.value = message
    _screen.value = Screen.Login
    // A fresh empty snapshot replaces the old one so no trip or order data from the expired
    // session stays visible after login.
    DriverSessionService.liveSnapshot.value = SessionSnapshot()
  }

  fun clearLoginFeedback() {
    _loginError.value = null
    _loginHint.value = null
  }

  /**
   * Going back to the phone step also clears any error or hint left from the previous attempt.
   */
  fun resetSmsLoginStep() {
    _smsCodeSent.value = false
    clearLoginFeedback()
  }

  override fun onCleared() {
    // Unregister before the parent clears so the monitor stops delivering callbacks once the view
    // model is gone.
    networkMonitor.unregister()
    super.onCleared()
  }
}
