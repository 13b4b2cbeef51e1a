/*
 * Android foreground service that holds a driver's live session, built and wired in onCreate: a
 * session store, a REST client, a WebSocket client, a GPS uploader, a persistent mutation queue
 * and a fiscal queue, joined through provider and callback lambdas. When a token and a positive
 * staff id are stored, it connects the WebSocket and starts GPS. Connection changes, events, cache
 * revisions and queue changes flow into handlers that rebuild a SessionSnapshot from the
 * server-backed BaseDeliveryState plus the optimistic overlay of pending mutations. Each result
 * goes through publish to the instance StateFlow, the companion liveSnapshot, the error reporter
 * context and the foreground notification. A watchdog loop, a network callback and a GPS pause
 * timer restart the WebSocket and GPS, and every coroutine this class launches runs on one scope
 * that onDestroy cancels.
 */
package pl.raldavik.driver.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.FiscalProgress
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.mutation.MutationActionUi
import pl.raldavik.driver.data.mutation.MutationQueueStore
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.repos.ReposWsClient
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.DriverErrorSessionContext
import pl.raldavik.driver.util.DutyStateSync
import pl.raldavik.driver.util.FiscalReceiptState
import pl.raldavik.driver.util.FiscalReceiptStateResolver
import pl.raldavik.driver.util.FiscalTotalResolver
import pl.raldavik.driver.util.LocationPolicyMonitor
import pl.raldavik.driver.util.OptimisticDeliveryOverlay
import pl.raldavik.driver.util.OrderItemsFetcher
import pl.raldavik.driver.util.OrderItemsSummaryResolver
import pl.raldavik.driver.util.PermissionGpsGate
import pl.raldavik.driver.util.SessionWatchdogLogic

/**
 * Foreground service kierowcy — trzyma WS do RePOS oraz aktualizacje GPS.
 */
class DriverSessionService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the watchdog and the collectors;
     * Main.immediate runs the handlers on the main thread, so baseDelivery and _snapshot are
     * changed without locks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val errorReporter = DriverErrorReporter.get()

    /**
     * Assigned in onCreate; reading any of these before onCreate throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var store: SecureSessionStore
    internal lateinit var api: ReposApiClient
    internal lateinit var ws: ReposWsClient
    internal lateinit var gps: GpsUploader
    internal lateinit var mutations: MutationQueue
    internal lateinit var fiscal: FiscalQueue
    /**
     * Kept so unregisterNetworkCallback can remove the same callback; it stays null if
     * registration threw.
     */
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null
    /**
     * Last seen validated-internet state, used to react only to an offline-to-online edge.
     */
    private var lastNetworkOnline: Boolean = false

    /**
     * Holds the state with the overlay applied; onCreate and publish are the only writers.
     */
    internal val _snapshot = MutableStateFlow(SessionSnapshot())
    val snapshot: StateFlow<SessionSnapshot> get() = _snapshot

    /** Stan biznesowy z backendu (bez optimistic overlay), bazuje na nim pending overlay. */
    internal var baseDelivery: BaseDeliveryState = BaseDeliveryState()

    /**
     * Server state as last taken from handleCacheRevision; republishWithOverlay and
     * baseSnapshotForPrecheck build on it so the optimistic overlay is never applied on top of
     * itself.
     */
    internal data class BaseDeliveryState(
        val myTrips: List<TripUi> = emptyList(),
        val unassignedJobs: List<DeliveryJobUi> = emptyList(),
        val unassignedTrips: List<TripUi> = emptyList(),
        val hasDeliveryData: Boolean = false,
        val permissions: Set<String> = emptySet(),
        val serverOnDuty: Boolean = false,
    )

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so the companion start() treats the service as running from
        // this point on.
        instance = this
        val ctx: Context = this
        store = SecureSessionStore(ctx)
        api = ReposApiClient(store)
        ws = ReposWsClient(scope, api, store)
        gps = GpsUploader(ctx, api)
        mutations = MutationQueue(
            scope = scope,
            api = api,
            store = MutationQueueStore(ctx),
        ).apply {
            tokenProvider = { store.authToken }
            staffIdProvider = { store.staffId }
            // The precheck compares pending actions against server state, not against a snapshot
            // that already shows their own optimistic effect.
            snapshotProvider = { baseSnapshotForPrecheck() }
            // Counts as online only when the active network has validated internet, the same test
            // the network callback uses.
            networkOnlineProvider = {
                val cm = getSystemService(android.net.ConnectivityManager::class.java)
                cm != null && hasValidatedInternet(cm)
            }
            // Each queue change rebuilds the overlay, and the pending count comes from the size of
            // the new list.
            onQueueChanged = { republishWithOverlay(pendingCount = it.size) }
            // tryEmit never suspends: with no collector the pair is lost, and when eight values
            // are still unconsumed the new one is dropped.
            onBusinessFailure = { action, message ->
                mutationFailures.tryEmit(action to message)
            }
            // The flag is cleared before the launch, so a long outage leads to at most one refresh
            // per drain.
            onDrainComplete = {
                if (longOfflinePendingRefresh) {
                    longOfflinePendingRefresh = false
                    scope.launch { refreshAfterDrain() }
                }
            }
        }
        // Fiscal queue sharing the service scope; every fetcher below moves its network work to
        // Dispatchers.IO.
        fiscal = FiscalQueue(scope, api).apply {
            tokenProvider = { store.authToken }
            posnetHostProvider = { store.fiscalPosnetIpOrDefault(FiscalPrinterMapper.DEFAULT_POSNET_NETWORK_IP) }
            testNonFiscalProvider = { store.fiscalTestNonFiscalPrints }
            debugTraceProvider = { false }
            // Fiscal lookups run their blocking I/O on the IO dispatcher.
            totalGroszeFetcher = { token, item ->
                withContext(Dispatchers.IO) {
                    fetchFiscalTotalGrosze(token, item)
                }
            }
            receiptStateFetcher = { token, item ->
                withContext(Dispatchers.IO) {
                    fetchFiscalReceiptState(token, item)
                }
            }
            orderDetailsFetcher = { token, item ->
                withContext(Dispatchers.IO) {
                    fetchFiscalOrderDetails(token, item)
                }
            }
            receiptPrintedPoller = { token, item ->
                withContext(Dispatchers.IO) {
                    pollFiscalReceiptPrinted(token, item)
                }
            }
            // Keeps the WebSocket client's printed-receipt marks in step with how the fiscal queue
            // finishes an order.
            onReceiptCompleted = { orderId -> ws.markOrderReceiptPrinted(orderId) }
            onReceiptAborted = { orderId -> ws.clearOrderReceiptPrinted(orderId) }
        }
        // Channels must exist before the first notification is built on the startForeground call
        // below.
        DriverNotifications.ensureChannels(ctx)
        acquirePartialWakeLock()
        // The first snapshot shows Connecting and the locally desired duty; a staff id of zero or
        // less becomes null.
        val initial = SessionSnapshot(
            connection = ConnectionState.Connecting,
            onDuty = store.onDutyDesired,
            staffId = store.staffId.takeIf { it > 0 },
            staffName = store.staffName,
        )
        _snapshot.value = initial
        liveSnapshot.value = initial
        syncErrorReporterContext(initial)
        // Calls startForeground from onCreate, which a service started with startForegroundService
        // has to do promptly.
        refreshForegroundNotification(initial)
        val token = store.authToken
        val staffId = store.staffId
        // Without a blank-free token and a positive staff id the service stops; only liveSnapshot
        // is set to Offline, while _snapshot keeps the Connecting value.
        if (token.isNullOrBlank() || staffId <= 0L) {
            Log.w(TAG, "No session — stopping")
            liveSnapshot.value = SessionSnapshot(connection = ConnectionState.Offline)
            stopSelf()
            return
        }
        fiscal.tokenProvider = { store.authToken }
        ws.setFallbackAccountId(store.accountId)
        ws.connect(token, staffId)
        // Starts GPS in non-delivery mode whatever the duty state is; handleCacheRevision switches
        // delivery mode later.
        syncGpsWithDuty(token)
        // These callbacks are set after gps.start, so they apply from the first update that
        // arrives after this point.
        gps.onAccuracy = { acc -> publish { it.copy(gpsAccuracyM = acc) } }
        gps.onUpdatesNotRequired = { onGpsUpdatesNotRequired() }
        registerNetworkCallback()
        SessionKeepAliveScheduler.scheduleNext(ctx)
        startWatchdog()
        // Location-permission and GPS policy check every 60 s; the loop ends only when the scope
        // is cancelled during the delay.
        scope.launch {
            while (true) {
                delay(LOCATION_POLICY_CHECK_MS)
                val gate = PermissionGpsGate.check(this@DriverSessionService)
                LocationPolicyMonitor.onStatusChecked(gate, errorReporter)
            }
        }

        // collectLatest cancels an unfinished handler when a newer value arrives, so only the
        // latest connection state, event or revision is fully handled.
        scope.launch { ws.connection.collectLatest { handleConnection(it) } }
        scope.launch { ws.events.collectLatest { handleEvent(it) } }
        scope.launch { ws.cacheRevision.collectLatest { handleCacheRevision(it) } }
        scope.launch { mutations.pending.collectLatest { handlePending(it) } }
        // Starts draining actions persisted before this service instance was created.
        mutations.kick()
        scope.launch { ws.orderReceiptPrintedEvents.collectLatest(::handleOrderReceiptPrinted) }
        scope.launch { fiscal.progress.collectLatest(::handleFiscalProgress) }
        scope.launch { fiscal.busyOrderIds.collectLatest(::handleBusyOrderIds) }
    }

    /**
     * Set by handleConnection after an outage of ten minutes or more, and consumed by
     * onDrainComplete.
     */
    internal var longOfflinePendingRefresh: Boolean = false
    /**
     * Wall-clock ms when the WebSocket was first seen offline, or null; handleConnection and the
     * watchdog both update it through nextOfflineSinceMs.
     */
    internal var offlineSinceWallMs: Long? = null
    private var partialWakeLock: PowerManager.WakeLock? = null
    /** 285 / brak updates GPS — wstrzymaj resurrect do [gpsPauseUntilElapsedMs]. */
    private var gpsPauseUntilElapsedMs: Long = 0L
    /**
     * Pending job that resumes GPS after the pause; cancelled when duty is resynced or the service
     * is destroyed.
     */
    private var gps285RestartJob: Job? = null

    /** GPS updates reported as not required — pauza ~10 min, potem restart. */
    private fun onGpsUpdatesNotRequired() {
        // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch the
        // pause.
        gpsPauseUntilElapsedMs = SystemClock.elapsedRealtime() + SessionWatchdogLogic.GPS_RESTART_AFTER_285_MS
        Log.i(TAG, "gps_stopped_285 — resume in 600000ms")
        // Each new signal cancels the earlier timer, so the restart always comes one full pause
        // after the latest signal.
        gps285RestartJob?.cancel()
        gps285RestartJob = scope.launch {
            delay(SessionWatchdogLogic.GPS_RESTART_AFTER_285_MS)
            if (!isActive) return@launch
            Log.i(TAG, "gps_restart_after_285")
            // force skips the pause check and clears the pause, because the waiting time has
            // already run out.
            ensureGpsRunning(force = true)
        }
    }

    /**
     * Clears any pause and pending restart before starting GPS, so a duty change always restarts
     * GPS at once; a null or blank token does nothing.
     */
    private fun syncGpsWithDuty(token: String? = store.authToken) {
        if (token.isNullOrBlank()) return
        gpsPauseUntilElapsedMs = 0L
        gps285RestartJob?.cancel()
        gps285RestartJob = null
        val deliveryMode = false
        gps.start(token, deliveryMode)
        publish { it.copy(onDuty = store.onDutyDesired) }
    }

    /** Restarts the GPS uploader when it is not running (unless paused, or [force]). */
    private fun ensureGpsRunning(force: Boolean = false) {
        val token = store.authToken ?: return
        // Returns early when GPS is running, which is why gpsRunning is passed as false below.
        if (gps.isRunning) return
        val now = SystemClock.elapsedRealtime()
        // The session is always treated as active here; only the pause deadline decides.
        val desiredOn = true
        if (!force && !SessionWatchdogLogic.shouldRestartGps(
                sessionActive = desiredOn,
                gpsRunning = false,
                nowElapsedMs = now,
                pauseUntilElapsedMs = gpsPauseUntilElapsedMs,
            )
        ) return
        if (force) {
            gpsPauseUntilElapsedMs = 0L
        }
        // Keeps delivery mode if the uploader already has it; otherwise it is on only while on
        // duty with an in-progress trip of the driver's own.
        val deliveryMode = gps.isDeliveryMode ||
            (
                _snapshot.value.onDuty &&
                    _snapshot.value.myTrips.any { it.isInProgress }
                )
        Log.i(TAG, "gps_ensure_running force=$force delivery=$deliveryMode")
        gps.start(token, deliveryMode)
    }

    /**
     * Called by the companion start() when the service is already running, to restart GPS with the
     * stored token.
     */
    fun applyDutyDesired() {
        val token = store.authToken ?: return
        syncGpsWithDuty(token)
    }

    /**
     * Once set, it stays true for the life of this instance, and every later startForeground asks
     * for the location type only.
     */
    private var locationOnlyFgs = false

    /**
     * Calling startForeground again with the same id 1001 replaces the shown notification, which
     * is how each snapshot change updates it.
     */
    fun refreshForegroundNotification(snap: SessionSnapshot = _snapshot.value) {
        try {
            ServiceCompat.startForeground(
                this,
                1001,
                DriverNotifications.buildSessionNotification(this, snap),
                foregroundServiceTypes(),
            )
        } catch (e: Exception) {
            // Only Android 12+'s ForegroundServiceStartNotAllowedException is absorbed; any other
            // exception is rethrown.
            if (Build.VERSION.SDK_INT >= 31 &&
                e is ForegroundServiceStartNotAllowedException
            ) {
                Log.e(TAG, "startForeground not allowed — keeping location-only / sticky", e)
                locationOnlyFgs = true
                return
            }
            throw e
        }
    }

    /**
     * Below API 29 no type is passed (0). From API 34, or after a refusal or timeout, location
     * only; on API 29–33 data sync and location, e.g. API 33 gives DATA_SYNC or LOCATION.
     */
    private fun foregroundServiceTypes(): Int {
        if (Build.VERSION.SDK_INT < 29) return 0
        return if (locationOnlyFgs) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        }
    }

    /**
     * Equality check: when the transform returns a value equal to the current one, nothing is
     * written and the notification is not rebuilt.
     */
    internal fun publish(transform: (SessionSnapshot) -> SessionSnapshot) {
        val next = transform(_snapshot.value)
        if (next == _snapshot.value) return
        _snapshot.value = next
        liveSnapshot.value = next
        syncErrorReporterContext(next)
        refreshForegroundNotification(next)
    }

    /**
     * Missing snapshot fields fall back to the stored staff id and name; ids of zero or less are
     * sent as null.
     */
    private fun syncErrorReporterContext(snapshot: SessionSnapshot = _snapshot.value) {
        errorReporter.setSessionContext(
            DriverErrorSessionContext(
                staffId = snapshot.staffId ?: store.staffId.takeIf { it > 0L },
                staffName = snapshot.staffName ?: store.staffName,
                accountId = store.accountId.takeIf { it > 0L },
                connection = snapshot.connection,
                onDuty = snapshot.onDuty,
            ),
        )
    }

    /**
     * Sends counts and flags only, wrapped by DriverErrorSanitizer.buildContext, and bypasses the
     * reporter's throttle.
     */
    internal fun reportSessionAuthFailed() {
        val current = _snapshot.value
        errorReporter.report(
            category = "session",
            severity = "error",
            message = "RePOS session invalidated — auth_failed",
            errorCode = "session_auth_failed",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "tripCount" to current.myTrips.size.toString(),
                    "jobCount" to current.unassignedJobs.size.toString(),
                    "mutationPending" to current.mutationPending.toString(),
                    "mutationLabel" to current.mutationLabel,
                    "hasDeliveryData" to current.hasDeliveryData.toString(),
                ),
            ),
            bypassThrottle = true,
        )
    }

    /**
     * Goes through publish, so a later republishWithOverlay keeps these values because it copies
     * them from _snapshot.
     */
    fun setMutation(pending: Boolean, label: String? = null) {
        publish { it.copy(mutationPending = pending, mutationLabel = label) }
    }

    fun fiscalQueue(): FiscalQueue = fiscal

    fun mutationQueue(): MutationQueue = mutations

    /** Persistent offline queue. */
    fun enqueueMutation(action: MutationAction) {
        // Persisted by MutationQueue; the optimistic overlay shows its effect through the queue's
        // pending flow.
        mutations.enqueue(action)
    }

    /** Bulk variant of [enqueueMutation]. */
    fun enqueueMutations(actions: List<MutationAction>) {
        mutations.enqueueAll(actions)
    }

    fun apiClient(): ReposApiClient = api

    fun authToken(): String? = store.authToken

    fun staffId(): Long = store.staffId

    fun snapshotPrinters(): List<FiscalPrinterUi> = ws.snapshotPrinters()

    val printersRevision: StateFlow<Long> get() = ws.printersRevision

    val pendingMutationsUi: StateFlow<List<MutationActionUi>> get() = mutations.pendingUi

    /** Snapshot without optimistic overlay, used as the precheck baseline by [MutationQueue]. */
    private fun baseSnapshotForPrecheck(): SessionSnapshot {
        val current = _snapshot.value
        return SessionSnapshot(
            connection = current.connection,
            lastSyncEpochMs = current.lastSyncEpochMs,
            // The server's duty state, not the local wish: a duty change is skipped only when the server already has it.
            onDuty = baseDelivery.serverOnDuty,
            staffId = store.staffId.takeIf { it > 0 },
            staffName = store.staffName,
            permissions = baseDelivery.permissions,
            myTrips = baseDelivery.myTrips,
            unassignedJobs = baseDelivery.unassignedJobs,
            unassignedTrips = baseDelivery.unassignedTrips,
            hasDeliveryData = baseDelivery.hasDeliveryData,
        )
    }

    /**
     * Recompute `_snapshot` from [baseDelivery] + pending overlay so the UI reflects
     * optimistic state.
     */
    private fun republishWithOverlay(
        connection: ConnectionState = _snapshot.value.connection,
        onDuty: Boolean = DutyStateSync.effectiveOnDuty(
            localDesired = store.onDutyDesired,
            serverOnDuty = baseDelivery.serverOnDuty,
        ),
        permissions: Set<String> = baseDelivery.permissions.ifEmpty { _snapshot.value.permissions },
        lastSyncEpochMs: Long = _snapshot.value.lastSyncEpochMs,
        pendingCount: Int = mutations.pendingCount(),
    ) {
        // Fields not owned by baseDelivery (mutation flags, fiscal progress and busy ids, GPS
        // accuracy) are copied from _snapshot so a republish does not reset them.
        val raw = SessionSnapshot(
            connection = connection,
            lastSyncEpochMs = lastSyncEpochMs,
            onDuty = onDuty,
            staffId = store.staffId.takeIf { it > 0 },
            staffName = store.staffName,
            permissions = permissions,
            myTrips = baseDelivery.myTrips,
            unassignedJobs = baseDelivery.unassignedJobs,
            unassignedTrips = baseDelivery.unassignedTrips,
            hasDeliveryData = baseDelivery.hasDeliveryData,
            mutationPending = _snapshot.value.mutationPending,
            mutationLabel = _snapshot.value.mutationLabel,
            pendingMutationCount = pendingCount,
            fiscalProgress = _snapshot.value.fiscalProgress,
            fiscalBusyOrderIds = _snapshot.value.fiscalBusyOrderIds,
            gpsAccuracyM = _snapshot.value.gpsAccuracyM,
        )
        // The count is set again after the overlay so it always matches pendingCount, whatever the
        // overlay does to that field.
        val withOverlay = OptimisticDeliveryOverlay.apply(
            snapshot = raw,
            pending = mutations.pending.value,
            staffId = store.staffId,
        ).copy(pendingMutationCount = pendingCount)
        publish { withOverlay }
    }

    /**
     * Suspends until the WebSocket client's refresh returns; refreshAfterDrain is the caller here.
     */
    suspend fun refreshLists() {
        ws.refreshDeliveries()
    }

    /** Reconnects the WS with the stored session, if there is one. */
    fun retryConnection() {
        // A null or blank token or a staff id of zero or less does nothing; otherwise the
        // WebSocket reconnects with the stored account id as fallback.
        val token = store.authToken ?: return
        val staffId = store.staffId
        if (token.isBlank() || staffId <= 0L) return
        ws.setFallbackAccountId(store.accountId)
        ws.connect(token, staffId)
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        // Seeds the edge detector so the first callback reports a real change and not the starting
        // state.
        lastNetworkOnline = hasValidatedInternet(cm)
        val cb = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) =
                onNetworkStateMaybeChanged()
            override fun onLost(network: android.net.Network) =
                onNetworkStateMaybeChanged()
            override fun onCapabilitiesChanged(
                network: android.net.Network,
                caps: android.net.NetworkCapabilities,
            ) = onNetworkStateMaybeChanged()
        }
        val req = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // A failed registration is only logged; reconnection then depends on the watchdog.
        try {
            cm.registerNetworkCallback(req, cb)
            networkCallback = cb
        } catch (t: Throwable) {
            Log.w(TAG, "registerNetworkCallback failed", t)
        }
    }

    /**
     * onCapabilitiesChanged can fire many times in a row; acting only when the state goes from
     * false to true gives one reconnect, GPS check and queue kick per recovery.
     */
    private fun onNetworkStateMaybeChanged() {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        val nowOnline = hasValidatedInternet(cm)
        if (nowOnline && !lastNetworkOnline) {
            Log.i(TAG, "net_up_reconnect")
            retryConnection()
            ensureGpsRunning()
            mutations.kick()
        }
        lastNetworkOnline = nowOnline
    }

    /**
     * INTERNET alone is not enough; VALIDATED means the system has confirmed that the network
     * actually reaches the internet.
     */
    private fun hasValidatedInternet(cm: android.net.ConnectivityManager): Boolean {
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun unregisterNetworkCallback() {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        networkCallback?.let {
            // runCatching makes a second unregister, or one the system rejects, harmless.
            runCatching { cm.unregisterNetworkCallback(it) }
        }
        networkCallback = null
    }

    /**
     * Each tick without a token does nothing. Otherwise it updates the offline start, reconnects
     * the WebSocket when the logic says so, restarts GPS unless paused, refreshes the notification
     * and reschedules the keepalive.
     */
    private fun startWatchdog() {
        scope.launch {
            while (isActive) {
                delay(SessionWatchdogLogic.WATCHDOG_INTERVAL_MS)
                val token = store.authToken
                // continue also skips the keepalive rescheduling, so a logged-out session stops
                // rescheduling itself.
                if (token.isNullOrBlank()) continue

                val conn = ws.connection.value
                offlineSinceWallMs = SessionWatchdogLogic.nextOfflineSinceMs(
                    previous = offlineSinceWallMs,
                    connection = conn,
                    nowMs = System.currentTimeMillis(),
                )
                if (SessionWatchdogLogic.shouldReconnectWs(
                        wantsConnection = ws.wantsConnection,
                        connection = conn,
                        offlineSinceMs = offlineSinceWallMs,
                        nowMs = System.currentTimeMillis(),
                    )
                ) {
                    Log.i(TAG, "watchdog_reconnect conn=$conn")
                    retryConnection()
                }

                // GPS timing uses the monotonic clock to match gpsPauseUntilElapsedMs; the offline
                // tracking above uses wall time.
                val nowElapsed = SystemClock.elapsedRealtime()
                val desiredOn = true
                if (SessionWatchdogLogic.shouldRestartGps(
                        sessionActive = desiredOn,
                        gpsRunning = gps.isRunning,
                        nowElapsedMs = nowElapsed,
                        pauseUntilElapsedMs = gpsPauseUntilElapsedMs,
                    )
                ) {
                    Log.i(TAG, "watchdog_gps_restart")
                    ensureGpsRunning()
                }

                refreshForegroundNotification()
                SessionKeepAliveScheduler.scheduleNext(this@DriverSessionService)
            }
        }
    }

    /**
     * Not reference counted, so one release frees the lock however often acquire ran; it is
     * acquired without a timeout and held until onDestroy.
     */
    private fun acquirePartialWakeLock() {
        val existing = partialWakeLock
        if (existing != null && existing.isHeld) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        @Suppress("DEPRECATION")
        partialWakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "raldavik-driver:session",
        ).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releasePartialWakeLock() {
        partialWakeLock?.runCatching {
            if (isHeld) release()
        }
        partialWakeLock = null
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; each start command
     * re-calls startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        refreshForegroundNotification()
        return START_STICKY
    }

    /**
     * Swiping the app away does not stop the session while a token exists; a keepalive is
     * scheduled and the notification refreshed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val token = store.authToken
        if (!token.isNullOrBlank()) {
            Log.i(TAG, "onTaskRemoved — scheduling keepalive nudge")
            SessionKeepAliveScheduler.scheduleNext(this)
            refreshForegroundNotification()
        }
    }

    /**
     * Foreground-service timeout callbacks; the one without a type reports -1.
     */
    override fun onTimeout(startId: Int) {
        handleFgsTimeout(-1)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        handleFgsTimeout(fgsType)
    }

    /**
     * Switches to location-only and calls startForeground again with that single type.
     */
    private fun handleFgsTimeout(fgsType: Int) {
        Log.w(TAG, "fgs_timeout type=$fgsType — continuing as location-only")
        locationOnlyFgs = true
        refreshForegroundNotification()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The keepalive is cancelled first so it cannot recreate the service; the scope is cancelled
     * after the components have been stopped.
     */
    override fun onDestroy() {
        SessionKeepAliveScheduler.cancel(this)
        unregisterNetworkCallback()
        gps285RestartJob?.cancel()
        gps.stop()
        ws.disconnect()
        fiscal.clear()
        releasePartialWakeLock()
        scope.cancel()
        // liveSnapshot outlives the service: it keeps the last values but shows Offline, the
        // desired duty and empty lists.
        val current = liveSnapshot.value.copy(
            connection = ConnectionState.Offline,
            onDuty = store.onDutyDesired,
            myTrips = emptyList(),
            unassignedJobs = emptyList(),
            unassignedTrips = emptyList(),
        )
        liveSnapshot.value = current
        // Cleared only if no newer instance has replaced this one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * An outage long enough asks for a refresh after the next drain: offline since t and Online at
     * t+660000 ms, and 660000 ≥ 600000 sets the flag.
     */
    private suspend fun handleConnection(state: ConnectionState) {
        val now = System.currentTimeMillis()
        val since = offlineSinceWallMs
        if (state == ConnectionState.Online && since != null) {
            // Offline for at least 10 minutes: request a full refresh
            if (now - since >= 600_000L) {
                longOfflinePendingRefresh = true
            }
            mutations.kick()
        }
        // Offline tracking is updated even when the connection state shown in the snapshot does
        // not change.
        offlineSinceWallMs = SessionWatchdogLogic.nextOfflineSinceMs(since, state, now)
        if (_snapshot.value.connection == state) return
        republishWithOverlay(
            connection = state,
            lastSyncEpochMs = if (state == ConnectionState.Online) now else _snapshot.value.lastSyncEpochMs,
        )
    }

    private suspend fun handleEvent(reason: String) {
        // Every reason other than auth_failed is ignored.
        if (reason != "auth_failed") return
        Log.w(TAG, "RePOS auth rejected — stopping session")
        reportSessionAuthFailed()
        store.clearAuth()
        // Logs out: clears stored auth, resets liveSnapshot, emits the expiry message for the UI
        // and stops the service, whose onDestroy then runs.
        DriverSessionService.liveSnapshot.value = SessionSnapshot(ConnectionState.Offline)
        DriverSessionService.sessionExpired.tryEmit(SESSION_EXPIRED_MESSAGE)
        stopSelf()
    }

    /** The revision number itself is not used; every bump rebuilds the delivery state. */
    private suspend fun handleCacheRevision(revision: Long) {
        val fresh = ws.snapshotForStaff()
        // Captured before baseDelivery is replaced, so new unassigned jobs can be found below.
        val prevUnassigned = baseDelivery.unassignedJobs.map { it.id }.toSet()
        val connection = ws.connection.value

        // The local duty wish is reconciled with the server's, stored if it changed, and combined
        // into the duty shown.
        var desired = DutyStateSync.reconcileLocalDesired(store.onDutyDesired, fresh.onDuty)
        if (desired != store.onDutyDesired) store.onDutyDesired = desired
        var onDuty = DutyStateSync.effectiveOnDuty(desired, fresh.onDuty)

        // Connecting counts as offline as well, because entity data is not trusted until the
        // connection is Online.
        val isOfflineUpdate = connection == ConnectionState.Offline || connection == ConnectionState.Connecting
        // Keep the last known delivery data when an offline snapshot carries no entities
        val preserveDelivery = !fresh.hasEntityData && isOfflineUpdate && baseDelivery.hasDeliveryData
        // Replaces the base whole, and marks it as having delivery data if the snapshot says so or
        // any list is non-empty.
        if (!preserveDelivery) {
            baseDelivery = DriverSessionService.BaseDeliveryState(
                myTrips = fresh.myTrips,
                unassignedJobs = fresh.unassignedJobs,
                unassignedTrips = fresh.unassignedTrips,
                hasDeliveryData = fresh.hasEntityData ||
                    fresh.myTrips.isNotEmpty() || fresh.unassignedJobs.isNotEmpty() || fresh.unassignedTrips.isNotEmpty(),
                permissions = fresh.permissions,
                serverOnDuty = fresh.onDuty,
            )
        } else {
            // Keeps the lists and updates only duty and non-empty permissions, so a cold reconnect
            // does not blank the screen.
            baseDelivery = baseDelivery.copy(
                permissions = fresh.permissions.ifEmpty { baseDelivery.permissions },
                serverOnDuty = fresh.onDuty,
            )
        }

        republishWithOverlay(
            onDuty = onDuty,
            permissions = baseDelivery.permissions,
            lastSyncEpochMs = if (fresh.hasEntityData) System.currentTimeMillis() else _snapshot.value.lastSyncEpochMs,
        )
        // Delivery-mode GPS runs only on duty with an in-progress trip, from the base lists or
        // from the snapshot's own flag.
        if (onDuty) {
            gps.setDeliveryMode(baseDelivery.myTrips.any { it.isInProgress } || fresh.hasInProgressTrip)
        } else {
            gps.setDeliveryMode(false)
        }

        if (!preserveDelivery) {
            // Only the first job not seen before triggers a notification, and only when the
            // previous set was non-empty; e.g. {1,2} to {1,2,3} notifies about job 3, but {} to
            // {3} does not.
            val newJob = fresh.unassignedJobs.firstOrNull { it.id !in prevUnassigned }
            if (newJob != null && prevUnassigned.isNotEmpty() && store.notifyNewDeliveries) {
                DriverNotifications.notifyNewDelivery(this, newJob.address, store.enableSounds)
            }
        }
        // Receipts marked printed on jobs update both the WebSocket client and the fiscal queue,
        // the same two steps as handleOrderReceiptPrinted.
        ws.emitReceiptsFromJobs(
            handler = { id ->
                ws.markOrderReceiptPrinted(id)
                fiscal.onOrderReceiptPrinted(id)
            },
        )
    }

    /**
     * pending is ignored; every mutation triggers a full republish with overlay.
     */
    private suspend fun handlePending(
        pending: List<MutationAction>,
    ) {
        republishWithOverlay()
    }

    private suspend fun handleOrderReceiptPrinted(orderId: String) {
        ws.markOrderReceiptPrinted(orderId)
        fiscal.onOrderReceiptPrinted(orderId)
    }

    private suspend fun handleFiscalProgress(progress: FiscalProgress?) {
        publish { it.copy(fiscalProgress = progress) }
    }

    private suspend fun handleBusyOrderIds(ids: Set<String>) {
        publish { it.copy(fiscalBusyOrderIds = ids) }
    }

    /**
     * A failed refresh is swallowed; the next cache revision or reconnect updates the lists.
     */
    private suspend fun refreshAfterDrain() {
        runCatching { refreshLists() }
    }

    private suspend fun fetchFiscalTotalGrosze(
        token: String,
        item: FiscalQueue.Item,
    ): Long? = FiscalTotalResolver.resolveMissingTotal(api, token, item)

    private suspend fun fetchFiscalReceiptState(
        token: String,
        item: FiscalQueue.Item,
    ): FiscalReceiptState? = FiscalReceiptStateResolver.resolve(api, token, item)

    private suspend fun fetchFiscalOrderDetails(
        token: String,
        item: FiscalQueue.Item,
    ): JsonObject? {
        // A non-numeric order id returns null without a lookup.
        val orderId = item.orderId.toLongOrNull() ?: return null
        // Prefer the cached WebSocket snapshot; fall back to REST.
        val cached = ws.cachedOrderSnapshot(item.orderId)?.takeIf { OrderItemsSummaryResolver.hasNonEmptyItems(it) }
        // The cached order is used only if it has items and a fulfillmentMethod; otherwise REST is
        // asked, falling back to the cached copy when REST returns null.
        if (cached != null && hasFulfillmentMethod(cached)) return cached

        val target = OrderItemsFetcher.Target(
            orderId = orderId,
            restaurantId = item.restaurantId,
            accountId = item.accountId.takeIf { it > 0L },
        )
        return OrderItemsFetcher.fetchOrderWithItems(api, token, target) ?: cached
    }

    private suspend fun pollFiscalReceiptPrinted(
        token: String,
        item: FiscalQueue.Item,
    ): Boolean = FiscalReceiptStateResolver.resolve(api, token, item)?.alreadyPrinted == true

    /** True when the order (or its nested `order` object) carries a `fulfillmentMethod` object. */
    internal fun hasFulfillmentMethod(order: JsonObject): Boolean {
        if (order["fulfillmentMethod"] is JsonObject) return true
        val nested = order["order"] as? JsonObject ?: return false
        return nested["fulfillmentMethod"] is JsonObject
    }

    companion object {
        private const val LOCATION_POLICY_CHECK_MS = 60_000L

        private const val TAG = "DriverSession"
        const val SESSION_EXPIRED_MESSAGE = "Sesja wygasła. Zaloguj się ponownie."

        @Volatile
        var instance: DriverSessionService? = null
            private set

        /**
         * Companion flows live as long as the process, so the UI can read the session state while
         * no service runs.
         */
        val liveSnapshot: MutableStateFlow<SessionSnapshot> = MutableStateFlow(SessionSnapshot())
        /**
         * Buffer of one, so tryEmit does not suspend in handleEvent.
         */
        val sessionExpired = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val mutationFailures = MutableSharedFlow<Pair<MutationAction, String>>(extraBufferCapacity = 8)

        /**
         * When the service already runs, only the duty is re-applied; otherwise
         * startForegroundService, after which onCreate must reach startForeground in time.
         */
        fun start(context: Context) {
            if (instance != null) {
                instance?.applyDutyDesired()
                return
            }
            context.startForegroundService(
                Intent(context, DriverSessionService::class.java),
            )
        }

        fun stop(context: Context) {
            // The keepalive is cancelled before stopping so the scheduler cannot start the service
            // again.
            SessionKeepAliveScheduler.cancel(context)
            context.stopService(Intent(context, DriverSessionService::class.java))
        }
    }
}
