package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.raldavik.DriverAddressTipDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient
import pl.raldavik.driver.data.raldavik.RaldavikAuthRepository
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.util.NetworkMonitor

data class DriverTipUi(
    val tipId: Long,
    val kind: String,
    val channel: String?,
    val address: String,
    val body: String?,
    val restaurantName: String?,
    val orderId: Long?,
    val orderStatus: Int?,
    val orderStatusLabel: String?,
    val createdAt: String? = null,
    val authorName: String? = null,
)

data class DriverUiState(
    val loggedOut: Boolean = false,
    val showFiscalSettings: Boolean = false,
    val accountId: Long = 0L,
    val fiscalPosnetIp: String? = null,
    val session: SessionSnapshot = SessionSnapshot(),
    val loginError: String? = null,
    val busy: Boolean = false,
    val busyLabel: String? = null,
    val shiftMessage: String? = null,
    val tipsByAddress: Map<String, List<DriverAddressTipDto>> = emptyMap(),
    val tipMessage: String? = null,
    val tipBusy: Boolean = false,
    val navOverrides: Map<String, Pair<Double, Double>> = emptyMap(),
)

fun DriverAddressTipDto.toUi(): DriverTipUi =
    DriverTipUi(
        tipId = tipId,
        kind = kind,
        channel = channel,
        address = addressRaw,
        body = body,
        restaurantName = restaurantName,
        orderId = orderId,
        orderStatus = orderStatus,
        orderStatusLabel = orderStatusLabel,
        createdAt = createdAt,
        authorName = authorName,
    )

/**
 * Jedno źródło prawdy + jedna pętla poll (nie wiele kolektorów na różnych ekranach).
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {

    private val store = SecureSessionStore(application)
    private val api = RaldavikApiClient(application)
    private val raldavikApi = RaldavikApiClient(application)
    private val networkMonitor = NetworkMonitor(application)

    private val _loginError = MutableStateFlow<String?>(null)
    private val _busy = MutableStateFlow(false)
    private val _busyLabel = MutableStateFlow<String?>(null)
    private val _fiscalSetupMessage = MutableStateFlow<String?>(null)
    private val _shiftMessage = MutableStateFlow<String?>(null)
    private val _tipsByAddress = MutableStateFlow<Map<String, List<DriverAddressTipDto>>>(emptyMap())
    private val _tipMessage = MutableStateFlow<String?>(null)
    private val _tipBusy = MutableStateFlow(false)
    private val _navOverrides = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    private var lastTipAddressSignature: String? = null
    private var lastNavAddressSignature: String? = null

    fun clearShiftMessage() {
        _shiftMessage.value = null
    }

    fun clearTipMessage() {
        _tipMessage.value = null
    }

    /**
     * Keys in the tip and override maps are trimmed addresses, so lookups must trim in the same
     * way or they will miss.
     */
    fun tipsForAddress(address: String): List<DriverAddressTipDto> =
        _tipsByAddress.value[address.trim()].orEmpty()

    fun jobForNavigation(job: DeliveryJobUi): DeliveryJobUi {
        // With no override for the trimmed address, the original job is returned unchanged.
        val ov = _navOverrides.value[job.address.trim()] ?: return job
        return job.copy(lat = ov.first, lng = ov.second)
    }

    fun createAddressTip(address: String, body: String, phone: String?, restaurantId: Long?) {
        if (!raldavikApi.isConfigured()) {
            _tipMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            return
        }
        // A staffId of zero or below counts as missing, and the message asks for a new login.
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
                raldavikApi.saveAddressTip(
                    address = address,
                    body = trimmed,
                    staffId = staffId,
                    channel = "manual:${store.staffName?.ifBlank { "kierowca" } ?: "kierowca"}",
                    restaurantId = restaurantId,
                    phone = phone,
                )
            }
            _tipBusy.value = false
            if (result.ok) {
                _tipMessage.value = "Zapisano info dla kierowców"
                // Resetting the tip signature to an empty string forces the next refresh to
                // refetch tips even when the job addresses are unchanged, so the new tip shows up.
                // The navigation signature is left alone, so coordinates are not re-resolved.
                lastTipAddressSignature = ""
                refreshTipsAndNavForSession(session.value)
            } else {
                _tipMessage.value = result.error ?: "Nie udało się zapisać"
            }
        }
    }

    private fun refreshTipsAndNavForSession(snap: SessionSnapshot) {
        if (!raldavikApi.isConfigured()) return
        val addresses = collectJobAddresses(snap)
        // With no addresses, both signatures stay as they were, so tips and overrides from the
        // previous job list remain visible.
        if (addresses.isEmpty()) return
        val sig = addresses.sorted().joinToString("\u0000")
        // Tips and navigation keep separate signatures, so each one refetches only when the
        // address set actually changes. Without these checks, every poll emission would start new
        // network calls.
        if (sig != lastTipAddressSignature) {
            lastTipAddressSignature = sig
            viewModelScope.launch { loadTipsForAddresses(addresses) }
        }
        if (sig != lastNavAddressSignature) {
            lastNavAddressSignature = sig
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                    raldavikApi.resolveNavigationAddresses(addresses)
                }
                val body = result.body
                if (result.ok && body != null) {
                    val overrides = mutableMapOf<String, Pair<Double, Double>>()
                    for (dto in body.results) {
                        val lat = dto.lat ?: continue
                        val lng = dto.lng ?: continue
                        // Only finite coordinates with source "manual" become overrides. Every
                        // other result is dropped, so the job keeps its own lat/lng.
                        if (!lat.isFinite() || !lng.isFinite() || dto.source != "manual") continue
                        val key = dto.address.trim()
                        if (key.isNotEmpty()) overrides[key] = lat to lng
                    }
                    // The override map is replaced as a whole, not merged. Addresses that are
                    // missing from this response lose any earlier override.
                    _navOverrides.value = overrides
                }
            }
        }
    }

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
        // Insertion order is kept (assigned trips first, then unassigned jobs) and duplicates are
        // removed. The list is capped at 50, so addresses beyond that never get tips or overrides.
        return seen.toList().take(50)
    }

    /**
     * The combine function takes at most five flows, so the four core flows are packed into an
     * array and tip state into a pair. The casts below depend on the array order: session, error,
     * busy, label.
     */
    val state: StateFlow<DriverUiState> =
        combine(
            combine(
                DriverSessionService.snapshotFlow,
                _loginError,
                _busy,
                _busyLabel,
            ) { session, err, busy, label ->
                arrayOf(session, err, busy, label as Any?)
            },
            _shiftMessage,
            _tipsByAddress,
            _tipMessage,
            combine(_tipBusy, _navOverrides) { busy, nav -> busy to nav },
        ) { core, shiftMsg, tips, tipMsg, meta ->
            @Suppress("UNCHECKED_CAST")
            val session = core[0] as SessionSnapshot
            @Suppress("UNCHECKED_CAST")
            val err = core[1] as String?
            @Suppress("UNCHECKED_CAST")
            val busy = core[2] as Boolean
            @Suppress("UNCHECKED_CAST")
            val label = core[3] as String?
            DriverUiState(
                loggedOut = !store.isLoggedIn,
                showFiscalSettings = (store.accountId > 0L || store.isLoggedIn) && store.pendingFiscalCode.isNullOrBlank(),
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

    init {
        // Jedna pętla poll — to samo dla wszystkich ekranów (panel gotówki, trasa, nawigacja).
        DriverSessionService.init(application)
        DriverSessionService.restartPoll()

        viewModelScope.launch {
            // The PWA profile is synced only when the current snapshot has no assigned trips at
            // start-up.
            if (DriverSessionService.snapshotFlow.value.myTrips.isEmpty()) {
                syncPwaSession()
            }
        }

        viewModelScope.launch {
            // Every snapshot from the single poll loop passes through the signature checks in
            // refreshTipsAndNavForSession.
            DriverSessionService.snapshotFlow.collect { snap ->
                refreshTipsAndNavForSession(snap)
            }
        }
    }

    private suspend fun loadTipsForAddresses(addresses: List<String>) {
        val result = withContext(Dispatchers.IO) { raldavikApi.fetchAddressTips(addresses) }
        val body = result.body
        if (!result.ok || body == null) return
        val map = mutableMapOf<String, List<DriverAddressTipDto>>()
        for (entry in body.entries) {
            val tips = entry.tips ?: continue
            // Entries with null or empty tip lists are skipped, so the map holds only addresses
            // that have at least one tip. A failed call keeps the previous map.
            if (tips.isEmpty()) continue
            val addr = entry.address.trim()
            if (addr.isNotEmpty()) map[addr] = tips
        }
        _tipsByAddress.value = map
    }

    /**
     * Bez sesji: odtwórz sesję na urządzeniu skojarzonym przez PWA.
     */
    fun trySilentDeviceRelink() {
        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Szukam sesji na tym telefonie…"
            _shiftMessage.value = null
            val result = withContext(Dispatchers.IO) {
                RaldavikAuthRepository(getApplication()).tryDeviceRelink()
            }
            _busy.value = false
            _busyLabel.value = null
            if (!result.ok) {
                _shiftMessage.value = result.error
                    ?: "Brak sesji na tym urządzeniu — zaloguj się hasłem lub kodem PIN aka."
                return@launch
            }
            // Polling for the staff member starts only when the relink left a positive staffId.
            store.staffId.takeIf { it > 0 }?.let { DriverSessionService.startForStaff(it) }
            // A message is cleared only if trips are already present right after the relink.
            if (!DriverSessionService.snapshotFlow.value.myTrips.isNullOrEmpty()) {
                _shiftMessage.value = null
            }
        }
    }

    private suspend fun syncPwaSession() {
        val token = store.authToken?.takeIf { it.isNotBlank() } ?: return
        val me = withContext(Dispatchers.IO) { api.getPwaMe(token, pushDeviceLabel()) }
        val payload = me.body
        if (!me.ok || payload == null) return
        // A non-positive accountId from the server does not overwrite the stored one.
        if (payload.accountId > 0L) {
            store.accountId = payload.accountId
        }
        // The code and pin are stored together, and only when a code is present. This also hides
        // fiscal settings in the UI state.
        if (payload.fiscal?.code != null) {
            store.pendingFiscalCode = payload.fiscal.code
            store.pendingFiscalPin = payload.fiscal.pin
        }
    }

    fun enqueueFiscalForJob(job: DeliveryJobUi, forceReprint: Boolean = false) {
        val fiscalOrderId = job.fiscalOrderId ?: return
        val rid = job.restaurantId?.takeIf { it > 0L }
        if (rid == null) {
            val msg = "Brak restaurantId dla zamówienia — odśwież listę dostaw."
            _loginError.value = msg
            _fiscalSetupMessage.value = msg
            return
        }
        // Reprint bypass applies only when the caller asks for it and the store allows multiple
        // receipts. In that case the server-side dedup is also skipped.
        val bypass = forceReprint && store.allowMultipleReceipts
        val targets = listOf(
            FiscalTarget(
                orderId = fiscalOrderId,
                restaurantId = rid,
                totalGrosze = job.fiscalTotalGrosze,
                forceReprint = bypass || job.needsReceiptRetry,
                skipServerDedup = bypass,
            ),
        )
        enqueueFiscalBatch(targets, store.accountId)
    }

    fun cancelFiscal() {
        DriverSessionService.instance?.fiscalQueue()?.cancelCurrent()
    }

    fun dismissFiscalProgress() {
        DriverSessionService.instance?.fiscalQueue()?.dismissProgress()
    }

    fun enqueueFiscalForOrders(orderLabels: List<String>) {
        // Without Wi‑Fi nothing is enqueued, because the printer is reached on the local network.
        if (!networkMonitor.isWifiEnabled()) {
            val msg = "Włącz Wi‑Fi, żeby fiskalizować paragony (drukarka Posnet jest w sieci lokalu)."
            _loginError.value = msg
            _fiscalSetupMessage.value = msg
            return
        }
        val accountId = store.accountId
        val ip = store.fiscalPosnetIp?.trim()
        // The fast path runs when an accountId and a Posnet IP are already known. Otherwise the
        // staff info is refreshed first.
        if (accountId > 0L && !ip.isNullOrEmpty()) {
            val targets = resolveFiscalTargets(orderLabels)
            if (targets.isEmpty()) {
                _loginError.value = MSG_FISCAL_NO_TARGETS
                return
            }
            enqueueFiscalBatch(targets, accountId)
            return
        }

        viewModelScope.launch {
            _busy.value = true
            _busyLabel.value = "Sprawdzanie konfiguracji fiskalnej…"
            if (!store.authToken.isNullOrBlank()) {
                resolveStaffInfo()
                // With a token present but no IP after the refresh, a fixed default IP is stored.
                // So the missing-IP error below appears only when there is no auth token.
                if (store.fiscalPosnetIp.isNullOrBlank()) {
                    store.fiscalPosnetIp = "192.168.1.30"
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

}

private const val MSG_FISCAL_NO_TARGETS =
    "Brak poprawnych zamówień do fiskalizacji (orderId / restaurantId)"
