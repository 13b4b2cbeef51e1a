package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.UpdateManager
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.LocationPolicyMonitor
import pl.raldavik.driver.util.PermissionGpsGate
import pl.raldavik.driver.util.UpdateGateLogic

class DriverViewModel(application: Application) : AndroidViewModel(application) {

    enum class Screen { Permissions, UpdateRequired, Login, Home }

    companion object

    private val _screen = MutableStateFlow(Screen.Permissions)
    private val _permStatus = MutableStateFlow(PermissionGpsGate.check(application))
    private val _updateManifest = MutableStateFlow<VersionManifest?>(null)
    private val _softUpdateAvailable = MutableStateFlow(false)
    private val _updateMessage = MutableStateFlow<String?>(null)
    private val _updateDownloadProgress = MutableStateFlow<Int?>(null)
    private val _updateNeedsInstallPermission = MutableStateFlow(false)
    private val _updateCheckWarning = MutableStateFlow<String?>(null)
    private val _loginError = MutableStateFlow<String?>(null)
    private val _loginHint = MutableStateFlow<String?>(null)
    private val _smsCodeSent = MutableStateFlow(false)
    private val _busy = MutableStateFlow(false)
    private val _busyLabel = MutableStateFlow<String?>(null)
    private var gatesRefreshInFlight = false

    internal lateinit var store: SecureSessionStore
    private lateinit var updates: UpdateManager
    private lateinit var errorReporter: DriverErrorReporter

    fun refreshGates() {
        val status = PermissionGpsGate.check(getApplication())
        LocationPolicyMonitor.onStatusChecked(status, errorReporter)
        _permStatus.value = status
        // The permission and GPS gate is checked on every call, even while another refresh is in
        // flight, so losing a permission always stops duty and shows the Permissions screen at
        // once.
        if (!status.isSatisfied) {
            stopDuty()
            _screen.value = Screen.Permissions
            return
        }
        // Only one gate refresh runs at a time; the flag is shared with checkUpdatesManual and
        // silentUpdateCheck, so a manual check in progress makes this call return without routing
        // screens.
        if (gatesRefreshInFlight) return
        gatesRefreshInFlight = true
        viewModelScope.launch {
            try {
                val gate = updates.check()
                applyUpdateGateResult(gate, silentFailure = true)
                // A blocking update has already switched the screen and started the download, so
                // login routing must not overwrite it.
                if (_screen.value == Screen.UpdateRequired) return@launch
                // Home is reached only with both a non-blank token and a positive staff id; a
                // token with no staff id falls through to Login.
                if (!store.authToken.isNullOrBlank() && store.staffId > 0L) {
                    bootstrapFiscalConfig(showBusy = false)
                    _screen.value = Screen.Home
                    DriverSessionService.start(getApplication())
                } else {
                    // The session-expired message stays visible on the login screen.
                    if (_loginError.value != "Sesja wygasła. Zaloguj się ponownie.") {
                        _loginError.value = null
                    }
                    _screen.value = Screen.Login
                }
            } finally {
                // Cleared in finally so an exception from the check or bootstrap does not leave
                // every later refresh returning early.
                gatesRefreshInFlight = false
            }
        }
    }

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

    private fun applyUpdateGateResult(gate: UpdateManager.GateResult, silentFailure: Boolean) {
        _updateCheckWarning.value = null
        // A failed check that does not block keeps the previous manifest and soft-update flag, so
        // an update already offered is not hidden by a network error.
        if (gate.checkFailed && !gate.blocked) {
            if (!silentFailure) {
                _updateCheckWarning.value = "Nie udało się sprawdzić aktualizacji (brak sieci)."
            }
            return
        }
        // A blocking result wins over any soft update: duty stops, download state is reset and the
        // live snapshot reports UpdateRequired.
        if (gate.blocked) {
            stopDuty()
            _updateManifest.value = gate.manifest
            _softUpdateAvailable.value = false
            _updateMessage.value = gate.message
            _updateDownloadProgress.value = null
            _updateNeedsInstallPermission.value = false
            _screen.value = Screen.UpdateRequired
            DriverSessionService.liveSnapshot.value =
                DriverSessionService.liveSnapshot.value.copy(
                    connectionState = ConnectionState.UpdateRequired,
                )
            // The download starts only when a manifest came back; without one the screen shows the
            // message alone.
            if (gate.manifest != null) {
                startUpdateDownload()
            }
            return
        }
        val manifest = gate.manifest
        // 38 is the version passed as current to the soft-update comparison.
        if (manifest != null && UpdateGateLogic.isSoftUpdateAvailable(38, manifest)) {
            _updateManifest.value = manifest
            _softUpdateAvailable.value = true
        } else if (!gate.checkFailed) {
            _softUpdateAvailable.value = false
            _updateManifest.value = null
        }
    }

    fun requestSmsCode(phone: String) {
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Wysyłanie kodu SMS…"
            _loginError.value = null
            _loginHint.value = null
            val result = withContext(Dispatchers.IO) { sendSmsCode(phone) }
            _busy.value = false
            _busyLabel.value = null
            val err = DriverViewModelLogic.phoneLoginErrorMessage(result)
            if (err != null) {
                _loginError.value = err
                reportLoginFailure("sms_request_failed", err)
                return@launch
            }
            // Some responses carry auth directly, in which case login finishes here without
            // waiting for a typed code.
            if (tryPersistAuthFromResult(result)) {
                _busyLabel.value = "Pobieranie konta…"
                resolveStaffInfo()
                // A stored token without a staff id is rolled back, so refreshGates will not later
                // treat it as a logged-in session.
                if (store.staffId <= 0L) {
                    store.clearAuth()
                    _busy.value = false
                    _busyLabel.value = null
                    _loginError.value =
                        "Zalogowano, ale nie udało się odczytać identyfikatora pracownika"
                    reportLoginFailure("staff_id_missing", _loginError.value!!)
                    return@launch
                }
                bootstrapFiscalConfig(showBusy = true)
                DriverSessionService.start(getApplication())
                _screen.value = Screen.Home
                return@launch
            }
            // Reached only when no auth came back, meaning the code was sent and must be entered.
            _smsCodeSent.value = true
            _loginHint.value = "Kod SMS został wysłany. Wpisz go poniżej (albo użyj kodu z panelu)."
        }
    }

}
