package pl.raldavik.driver.ui

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.jsonObject
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.service.DriverSessionService

// This file is an excerpt of the DriverViewModel class. It covers the login flow with an auth code,
// staff and printer resolution after sign-in, and the logout path. The listed members below are
// declared in other parts of the class and are used by this code:
//   val staffName: String?
//   val staffId: Long
//   val accountId: Long
//   fun persistReposTerminalId(body: JsonElement)
//   fun persistReposTerminalId(terminalId: Long?)
//   fun resetSmsLoginStep()
//   fun tryPersistAuthFromResult(result: ReposApiClient.RpcResult): Boolean
//   fun JsonObject.stringField(key: String): String?
//   fun JsonObject.longField(key: String): Long?
//   fun stopDuty()
//   fun bootstrapFiscalConfig(showBusy: Boolean)
//   fun reportLoginFailure(errorCode: String, message: String)
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    companion object {}

    enum class Screen { Permissions, UpdateRequired, Login, Home }

    private val store = SecureSessionStore(application)
    private val api = ReposApiClient()
    private val _screen = MutableStateFlow(
        when {
            // A stored session skips login but still goes through the permissions screen before
            // Home.
            !store.isLoggedIn -> Screen.Login
            else -> Screen.Permissions
        },
    )

    private val _enableSounds = MutableStateFlow(store.enableSounds)

    private val _allowMultipleReceipts = MutableStateFlow(store.allowMultipleReceipts)

    private val _notifyNewDeliveries = MutableStateFlow(store.notifyNewDeliveries)

    /**
     * An unknown or renamed stored filter name makes valueOf throw; the fallback shows all
     * completed items instead of failing construction.
     */
    private val _completedFilter = MutableStateFlow(
        runCatching { CompletedDisplayFilter.valueOf(store.completedDisplayFilter) }
            .getOrDefault(CompletedDisplayFilter.All),
    )

    private val _loginError = MutableStateFlow<String?>(null)
    private val _loginHint = MutableStateFlow<String?>(null)
    private val _smsCodeSent = MutableStateFlow(false)
    private val _busy = MutableStateFlow(false)
    private val _busyLabel = MutableStateFlow<String?>(null)
    private val _printersEnabledWarning = MutableStateFlow<String?>(null)
    private val session: StateFlow<SessionSnapshot> = DriverSessionService.liveSnapshot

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

    fun setCompletedFilter(filter: CompletedDisplayFilter) {
        store.completedDisplayFilter = filter.name
        _completedFilter.value = filter
    }

    fun loginWithAuthCode(code: String) {
        // Non-digit characters are dropped before truncating, so "12-34 56" becomes "123456";
        // anything past nine digits is cut off instead of rejected.
        val digits = code.filter { it.isDigit() }.take(9)
        if (digits.isEmpty()) {
            _loginError.value = "Podaj kod (do 9 cyfr)"
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Logowanie…"
            _loginError.value = null
            // The user-set device name is preferred so the server can tell drivers' phones apart;
            // it may be null on some devices, hence the model fallback.
            val deviceName = Settings.Global.getString(getApplication<Application>().contentResolver, "device_name")
                ?: Build.MODEL
            val result = withContext(Dispatchers.IO) {
                api.authCodeLogin(digits, deviceName)
            }
            DriverViewModelLogic.authCodeErrorMessageIfFailed(result)?.let { err ->
                _busy.value = false
                _busyLabel.value = null
                _loginError.value = err
                reportLoginFailure("auth_code_failed", err)
                return@launch
            }
            if (!tryPersistAuthFromResult(result)) {
                _busy.value = false
                _busyLabel.value = null
                _loginError.value = "Brak tokenu w odpowiedzi serwera"
                reportLoginFailure("auth_token_missing", "Brak tokenu w odpowiedzi serwera")
                return@launch
            }
            _busyLabel.value = "Pobieranie konta…"
            resolveStaffInfo()
            // A token alone is not enough to enter Home: without a positive staff id the stored
            // auth is cleared, so the next start opens Login instead of a half-signed-in session.
            if (store.staffId <= 0L) {
                store.clearAuth()
                _busy.value = false
                _busyLabel.value = null
                _loginError.value = "Zalogowano, ale nie udało się odczytać identyfikatora pracownika"
                reportLoginFailure("staff_id_missing", _loginError.value!!)
                return@launch
            }
            // Runs after the staff and account ids are stored, since printer lookup depends on the
            // account id.
            bootstrapFiscalConfig(showBusy = false)
            _busy.value = false
            _busyLabel.value = null
            _smsCodeSent.value = false
            _loginHint.value = null
            // The snapshot is seeded before the service starts, so Home shows the staff name and a
            // connecting state rather than an empty snapshot.
            DriverSessionService.liveSnapshot.value = SessionSnapshot(
                connection = ConnectionState.Connecting,
                staffId = store.staffId,
                staffName = store.staffName,
            )
            DriverSessionService.start(getApplication())
            _screen.value = Screen.Home
        }
    }

    fun logout() {
        // Duty is stopped before the service and auth are torn down, while the token still exists
        // for any call it makes.
        stopDuty()
        DriverSessionService.stop(getApplication())
        store.clearAuth()
        // A fresh empty snapshot replaces the old one so the next login never shows the previous
        // driver's trips.
        DriverSessionService.liveSnapshot.value = SessionSnapshot()
        resetSmsLoginStep()
        _screen.value = Screen.Login
    }

    /**
     * Every failure here returns silently; the caller detects it through store.staffId staying at
     * zero or below.
     */
    private suspend fun resolveStaffInfo() {
        val auth = store.authToken ?: return
        val result = withContext(Dispatchers.IO) { api.getStaffInfo(auth) }
        if (!result.ok) return
        val obj = DriverViewModelLogic.rpcResultObject(result.body) ?: return
        // Several response shapes are accepted; the first present id wins, and 0 means none was
        // found.
        val id = obj.longField("id")
            ?: obj.longField("staffId")
            ?: obj["staffInfo"]?.jsonObject?.longField("id")
            ?: 0L
        val name = obj.stringField("fullName")
            ?: obj.stringField("name")
            ?: listOfNotNull(obj.stringField("firstName"), obj.stringField("lastName")).joinToString(" ").takeIf { it.isNotBlank() }
            ?: obj["staffInfo"]?.jsonObject?.stringField("fullName")
        val accountId = DriverViewModelLogic.extractAccountId(result.body) ?: 0L
        // Only positive ids and non-blank names overwrite stored values, so a partial response
        // keeps earlier data.
        if (id > 0L) store.staffId = id
        if (!name.isNullOrBlank()) store.staffName = name
        if (accountId > 0L) store.accountId = accountId
        // Only an explicit false shows the warning; a missing flag (null) is treated like true.
        _printersEnabledWarning.value = when (DriverViewModelLogic.extractPrintersEnabled(result.body)) {
            false -> "Drukarki mogą być wyłączone dla tego konta kierowcy w RePOS"
            else -> null
        }
        persistReposTerminalId(result.body)
    }

    private suspend fun loadPrintersFromRpc(token: String): List<FiscalPrinterUi> {
        // Printers are looked up for the driver's account and accounts seen on current trips, one
        // request per candidate.
        val ids = DriverViewModelLogic.fiscalAccountIdCandidates(
            driverAccountId = store.accountId,
            tripAccountIds = session.value.myTrips + session.value.unassignedTrips,
        )
        val collected = mutableListOf<FiscalPrinterUi>()
        ids.forEach { accountId ->
            val result = withContext(Dispatchers.IO) {
                api.getPrinters(token, accountId)
            }
            // A failed account is skipped so one bad account does not hide printers found under
            // the others.
            if (!result.ok) return@forEach
            collected += FiscalPrinterMapper.fromRpcBody(result.body, accountId)
        }
        // The same printer can appear under several accounts; duplicates are removed by id,
        // keeping the first seen, before non-fiscal ones are filtered out.
        return FiscalPrinterMapper.fiscalOnly(collected.distinctBy { it.id })
    }

}
