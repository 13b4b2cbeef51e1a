/*
 * Keeps a live, in-memory cache of delivery trips, delivery jobs, orders, drivers and fiscal
 * printers, fed by a POS WebSocket and by HTTP calls. A session starts with connect(). It opens a
 * socket, authenticates, sends SyncAll, and on SyncAllOk or SyncOk subscribes to three LiveQuery
 * streams whose updates are merged into maps guarded by entityLock. If those maps stay empty,
 * GetAssignedTrips is fetched over HTTP to seed them. Every cache change bumps a revision counter
 * and may start a background prefetch of order line items. Callers read the cache through
 * snapshotForStaff and related methods, and drops are retried with capped exponential backoff
 * until disconnect() or an auth rejection.
 */
package pl.raldavik.driver.data.repos

import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pl.raldavik.driver.data.fiscal.FiscalJobReceiptSignals
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.fiscal.OrderLiveQueryMerge
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.raldavik.RaldavikApiClient
import pl.raldavik.driver.util.DriverEnv
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.OrderItemsFetcher
import pl.raldavik.driver.util.OrderItemsRichness
import pl.raldavik.driver.util.OrderItemsSummaryResolver
import pl.raldavik.driver.util.OrderRefResolver
import pl.raldavik.driver.util.ReceiptResolver
import pl.raldavik.driver.util.RestaurantIdResolver
import pl.raldavik.driver.util.WsAuthFailureLogic

/**
 * Live data from POS (skubacz.pl/api/v1/ros/ws).
 * Subscribes to Deliveries / Orders / Printers and maintains an in-memory cache.
 */
class ReposWsClient(
    private val scope: CoroutineScope,
    private val api: ReposApiClient = ReposApiClient(),
    /** Opcjonalne źródło szczegółów pozycji zamówień. */
    private val raldavikApi: RaldavikApiClient = RaldavikApiClient(),
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true },
    private val errorReporter: DriverErrorReporter = DriverErrorReporter.get(),
    private val wsUrl: String = "wss://www.skubacz.pl/api/v1/ros/ws"
) {
    /** Adres WebSocket i klient panelu z ustawień urządzenia (DriverEnv; puste = wartości domyślne). */
    constructor(scope: CoroutineScope, api: ReposApiClient, store: SecureSessionStore) : this(
        scope, api, RaldavikApiClient(store), wsUrl = DriverEnv.reposWsUrl(store.reposBaseUrl)
    )

    // The 30 s ping keeps the connection alive and lets OkHttp detect a dead peer. A read timeout
    // of 0 disables the read deadline, because the socket can sit idle for long stretches between
    // updates.
    private val http = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Set by connect and cleared by disconnect or an auth rejection. Every reconnect, seed and
    // prefetch path checks it before doing work, so clearing it stops all of them.
    private val wantConnected = AtomicBoolean(false)

    // The current socket and the jobs below belong to a single session. openSocket and disconnect
    // replace or cancel them.
    private var socket: WebSocket? = null
    private var seedJob: Job? = null
    private var reconnectJob: Job? = null
    private var orderItemsPrefetchJob: Job? = null
    // Reconnect backoff exponent. It is reset by connect and by a successful Authenticated reply.
    private val reconnectAttempt = AtomicInteger(0)

    // Goes Offline → Connecting on openSocket, then Online on the first authenticated or data
    // message, and back to Offline on close, failure or error.
    private val _connection = MutableStateFlow(ConnectionState.Offline)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

    /** True while a POS socket connection is wanted. */
    val wantsConnection: Boolean get() = wantConnected.get()

    // Guards every entity map and set below. snapshotForStaffUnlocked and the merge helpers assume
    // their caller already holds it.
    private val entityLock = Any()

    // Keyed by entity id. A later update with the same id replaces the whole object instead of
    // merging fields into it.
    private val tripsById = LinkedHashMap<String, JsonObject>()
    private val jobsById = LinkedHashMap<String, JsonObject>()
    private val ordersById = LinkedHashMap<String, JsonObject>()
    /** Osobno pobrane pozycje zamówień — nakładane na wiersze `orders` z socketu. */
    private val enrichedOrdersById = LinkedHashMap<String, JsonObject>()
    // Handed to OrderLiveQueryMerge together with ordersById. It is cleared on every new socket.
    private val orderReceiptPrintedEmitted = LinkedHashSet<String>()
    // Receipt marks set locally through markOrderReceiptPrinted. openSocket does not clear them,
    // so they survive reconnects.
    private val printedOrderIds = LinkedHashSet<String>()
    private val driversById = LinkedHashMap<String, JsonObject>()
    /** Terminale fiskalne z POS (`Printers` LiveQuery). */
    private val printersById = LinkedHashMap<String, JsonObject>()

    // Monotonic counter that consumers watch in order to re-read snapshotForStaff. Because
    // StateFlow conflates values, several quick bumps may be seen as one.
    private val _cacheRevision = MutableStateFlow(0L)
    val cacheRevision: StateFlow<Long> = _cacheRevision.asStateFlow()

    // Bumped only when a printers payload stores at least one printer.
    private val _printersRevision = MutableStateFlow(0L)
    val printersRevision: StateFlow<Long> = _printersRevision.asStateFlow()

    // tryEmit never suspends. With no collector the id is simply dropped, and the 32-slot buffer
    // only absorbs slow collectors.
    private val _orderReceiptPrintedEvents = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val orderReceiptPrintedEvents: SharedFlow<String> = _orderReceiptPrintedEvents.asSharedFlow()

    private val _hasEntityData = MutableStateFlow(false)
    val hasEntityData: StateFlow<Boolean> = _hasEntityData.asStateFlow()

    // Carries "auth_failed" after a rejection, so the UI can react without polling connection.
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val events: SharedFlow<String> = _events.asSharedFlow()

    // Stored by connect and not cleared by disconnect, so refreshDeliveries can still reach the
    // HTTP API afterwards.
    private var authToken: String? = null
    private var staffId: Long = 0
    /** Używane, gdy trip nie niesie własnego accountId. */
    private var fallbackAccountId: Long = 0
    // True only between an Authenticated reply and the next new socket or error. It gates
    // requestSyncAllIfReady.
    private var wsAuthenticated = false
    /** True after AuthenticationFailed / auth Error — stop reconnect loop until the next [connect]. */
    private var authRejected = false

    // Clears any earlier auth rejection and backoff so that a fresh token gets an immediate
    // attempt. The flags are set before openSocket because openSocket refuses to run when
    // wantConnected is false or authRejected is true.
    fun connect(token: String, staffId: Long) {
        authToken = token
        this.staffId = staffId
        authRejected = false
        reconnectAttempt.set(0)
        loggedFirstMerge = false
        loggedAddressSample = false
        wantConnected.set(true)
        openSocket()
    }

    fun setFallbackAccountId(accountId: Long) {
        // Zero or negative values are ignored, so an earlier positive fallback is never
        // overwritten by an unknown id.
        if (accountId > 0) fallbackAccountId = accountId
    }

    // Bumping socketGeneration before cancelling makes callbacks that are already in flight for
    // the old socket ignore themselves, so they cannot schedule a reconnect after this call.
    fun disconnect() {
        wantConnected.set(false)
        reconnectJob?.cancel()
        reconnectJob = null
        seedJob?.cancel()
        seedJob = null
        orderItemsPrefetchJob?.cancel()
        orderItemsPrefetchJob = null
        socketGeneration.incrementAndGet()
        socket?.cancel()
        socket = null
        _connection.value = ConnectionState.Offline
    }

    /** Ponowne pobranie GetAssignedTrips. */
    suspend fun refreshDeliveries() {
        // Cancels any pending seed so that the automatic seed does not race this manual fetch.
        val token = authToken ?: return
        seedJob?.cancel()
        seedJob = null
        Log.i(TAG, "Manual refresh — GetAssignedTripsRequest")
        val result = withContext(Dispatchers.IO) { api.getAssignedTrips(token) }
        if (result.ok) {
            // A successful body is merged into the existing maps without clearing them first.
            seedFromAssignedTripsResult(result.body)
        } else {
            val detail = result.error ?: result.httpStatus
            Log.w(TAG, "Refresh GetAssignedTrips failed: $detail")
            reportWsIssue(
                message = "Refresh GetAssignedTrips failed: $detail",
                errorCode = "ws_refresh_trips_failed",
                severity = "warn",
                extra = mapOf("httpStatus" to result.httpStatus.toString())
            )
        }
        // Runs on failure too, so hasEntityData and the prefetch check still update. The SyncAll
        // then asks the socket to resend a full state if it is authenticated.
        bumpCache()
        requestSyncAllIfReady()
    }

    fun snapshotForStaff(): DeliverySnapshot = synchronized(entityLock) {
        snapshotForStaffUnlocked()
    }

    /** Lokalnie oznacza paragon zamówienia jako wydrukowany. */
    fun markOrderReceiptPrinted(orderId: String) {
        // The id is trimmed and blank ids are ignored. A duplicate add returns false, and the
        // return inside synchronized exits the whole method without bumping the cache.
        val id = orderId.trim()
        if (id.isEmpty()) return
        synchronized(entityLock) {
            if (!printedOrderIds.add(id)) return
        }
        bumpCache()
    }

    /** Wycofanie lokalnego znacznika wydruku paragonu. */
    fun clearOrderReceiptPrinted(orderId: String) {
        // Removing an id that was never marked is a no-op and causes no revision bump.
        val id = orderId.trim()
        if (id.isEmpty()) return
        synchronized(entityLock) {
            if (!printedOrderIds.remove(id)) return
        }
        bumpCache()
    }

    fun cachedOrderSnapshot(orderId: String): JsonObject? {
        synchronized(entityLock) {
            val id = orderId.trim()
            if (id.isEmpty()) return null
            // Without a socket row, the separately fetched order (or null) is returned. With both,
            // preferOrder picks between them, and the socket row is the fallback when it returns
            // null.
            val base = ordersById[id] ?: return enrichedOrdersById[id]
            val enriched = enrichedOrdersById[id] ?: return base
            return OrderItemsRichness.preferOrder(base, enriched) ?: base
        }
    }

    /** Terminale fiskalne z POS. */
    fun snapshotPrinters(): List<FiscalPrinterUi> = synchronized(entityLock) {
        // accountId is taken from the top level first, then from the nested printer object, and
        // defaults to 0 when neither holds a number.
        val all = printersById.values.mapNotNull { obj ->
            val accountId = obj["accountId"].asLongOrNull()
                ?: (obj["printer"] as? JsonObject)?.get("accountId")?.let { it.asLongOrNull() }
                ?: 0L
            FiscalPrinterMapper.fromLiveObject(obj, accountId)
        }
        // Sorting is by lowercased name, so "alpha" comes before "Beta". The fiscal filter runs
        // after sorting.
        FiscalPrinterMapper.fiscalOnly(all.sortedBy { it.name.lowercase() })
    }

    /** Przekazuje orderId z wydrukowanym paragonem na podstawie jobów. */
    fun emitReceiptsFromJobs(handler: (String) -> Unit) {
        synchronized(entityLock) {
            // The handler runs while entityLock is held. JVM monitors are reentrant, so it may
            // call this client's locking methods on the same thread, but it blocks other threads
            // meanwhile.
            for (id in FiscalJobReceiptSignals.printedOrderIds(jobsById.values.toList())) {
                handler(id)
            }
        }
    }

    // Each openSocket and disconnect increments this. Every listener captures the value at
    // creation and drops callbacks whose generation is stale.
    private val socketGeneration = AtomicInteger(0)

    private fun openSocket() {
        val token = authToken ?: return
        // Also the guard for reconnect attempts: after disconnect or an auth rejection, a delayed
        // reconnect that fires anyway does nothing here.
        if (!wantConnected.get() || authRejected) return
        val gen = socketGeneration.incrementAndGet()
        socket?.cancel()
        socket = null
        seedJob?.cancel()
        // All entity caches are wiped so that the new session rebuilds from SyncAll and the
        // LiveQuery data. Prefetch bookkeeping is reset too, so orders skipped after three
        // attempts get new tries.
        synchronized(entityLock) {
            tripsById.clear()
            jobsById.clear()
            ordersById.clear()
            enrichedOrdersById.clear()
            orderItemsPrefetchAttempted.clear()
            orderItemsPrefetchAttempts.clear()
            orderReceiptPrintedEmitted.clear()
            driversById.clear()
            printersById.clear()
        }
        _hasEntityData.value = false
        loggedFirstMerge = false
        wsAuthenticated = false
        _connection.value = ConnectionState.Connecting
        val request = Request.Builder().url(wsUrl).build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The send is skipped if the socket was superseded or the session ended while the
                // handshake was in flight.
                if (gen != socketGeneration.get() || !wantConnected.get() || authRejected) return
                Log.i(TAG, "WS onOpen — sending Authenticate")
                send(webSocket, buildAuthenticateJson(token))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen != socketGeneration.get()) return
                handleMessage(webSocket, text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (gen != socketGeneration.get()) return
                Log.w(TAG, "WS failure: ${t.message}")
                reportWsIssue(
                    message = t.message ?: "WebSocket failure",
                    errorCode = "ws_failure",
                    severity = "error",
                    extra = mapOf("responseCode" to response?.code?.toString())
                )
                // A failure is terminal for this socket object, so the reconnect is scheduled here
                // rather than waiting for onClosed.
                _connection.value = ConnectionState.Offline
                scheduleReconnect()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != socketGeneration.get()) return
                Log.i(TAG, "WS onClosing code=$code")
                reportWsIssue(
                    message = "WS closing: $reason",
                    errorCode = "ws_closing",
                    severity = "warn",
                    extra = mapOf("closeCode" to code.toString(), "closeReason" to reason)
                )
                _connection.value = ConnectionState.Offline
                // Completes the close handshake with a normal 1000 code. The reconnect is left to
                // onClosed, which OkHttp calls afterwards.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != socketGeneration.get()) return
                Log.i(TAG, "WS onClosed code=$code authRejected=$authRejected wantConnected=${wantConnected.get()}")
                _connection.value = ConnectionState.Offline
                // scheduleReconnect itself does nothing after an auth rejection or disconnect, so
                // this call is harmless in those cases.
                scheduleReconnect()
            }
        })
    }

    /** Authenticate message with the POS app headers. */
    private fun buildAuthenticateJson(token: String): String = buildJsonObject {
        put("tag", "Authenticate")
        put(
            "headers",
            buildJsonArray {
                // The token goes inside a quoted Token token="…" value. Each header is sent as a
                // two-element [name, value] array.
                add(headerPair("Authorization", "Token token=\"$token\""))
                add(headerPair("X-App-Version", "20260821112800"))
                add(headerPair("X-App-Security-Policy", "unrestricted"))
                add(headerPair("X-App-Locale", "PL"))
                // A new random session id is made for every Authenticate, so each reconnect
                // presents a new session.
                add(headerPair("X-App-Session-Id", UUID.randomUUID().toString()))
            }
        )
    }.toString()

    private fun headerPair(name: String, value: String): JsonArray = buildJsonArray {
        add(JsonPrimitive(name))
        add(JsonPrimitive(value))
    }

    private fun handleMessage(webSocket: WebSocket, text: String) {
        // Text that is not JSON, or whose root is not an object, is dropped silently. The tag may
        // come from either "tag" or "type", and messages with neither are ignored.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return
        if (root !is JsonObject) return
        val tag = root["tag"].asStringOrNull() ?: root["type"].asStringOrNull() ?: return

        when (tag) {
            "Authenticated", "AuthenticationOk" -> {
                Log.i(TAG, "WS $tag")
                reconnectAttempt.set(0)
                wsAuthenticated = true
                setOnline()
                // SyncAll is sent only after authentication succeeds. The server's SyncAllOk reply
                // then triggers the subscriptions.
                sendSyncAll(webSocket)
            }
            "SyncAllOk" -> {
                Log.i(TAG, "WS SyncAllOk → subscribe")
                // The subscriptions are re-sent on every SyncAllOk or SyncOk. refreshDeliveries
                // sends SyncAll again, so each manual refresh also subscribes again with new ids.
                subscribe(webSocket, "Deliveries")
                subscribe(webSocket, "Orders")
                subscribe(webSocket, "Printers")
                setOnline()
                // The default delay is 2500 ms. The seed only fetches if the LiveQuery data has
                // still not filled the trip and job maps by then.
                scheduleAssignedTripsSeed()
            }
            "SyncOk" -> {
                Log.i(TAG, "WS SyncOk → subscribe")
                subscribe(webSocket, "Deliveries")
                subscribe(webSocket, "Orders")
                subscribe(webSocket, "Printers")
                setOnline()
                scheduleAssignedTripsSeed()
            }
            "Heartbeat" -> send(webSocket, """{"tag":"HeartbeatResponse"}""")
            "Update", "LiveQueryUpdate" -> {
                val merged = mergeUpdate(root)
                // mergeUpdate reports whether any trips or jobs are cached. While both maps are
                // empty, a quicker 1500 ms seed is scheduled instead of a revision bump, unless a
                // seed is already pending.
                if (!merged && tripsById.isEmpty() && jobsById.isEmpty()) {
                    scheduleAssignedTripsSeed(1500)
                } else {
                    bumpCache()
                }
                setOnline()
            }
            "KeepaliveInterval" -> {
                Log.i(TAG, "WS KeepaliveInterval")
            }
            "SubscriptionOk" -> {
                Log.i(TAG, "WS SubscriptionOk")
                setOnline()
            }
            "SubscriptionError" -> {
                Log.w(TAG, "WS SubscriptionError (non-fatal): $text")
            }
            "AuthenticationFailed", "Error" -> {
                // The message is read from error.msg when error is an object, or from error itself
                // when it is a string.
                val err = root["error"]?.let { it as? JsonObject }?.let { it["msg"].asStringOrNull() }
                    ?: root["error"].asStringOrNull()
                // WsAuthFailureLogic alone decides whether this is a credential rejection, which
                // stops the session, or a protocol error, which triggers a reconnect.
                val authFailure = WsAuthFailureLogic.isAuthenticationRejected(tag, err)
                if (authFailure) {
                    Log.w(TAG, "WS auth rejected: $text")
                    reportWsIssue(
                        message = err ?: "WebSocket authentication rejected",
                        errorCode = "ws_auth_failed",
                        severity = "error",
                        bypassThrottle = true,
                        extra = mapOf("wsTag" to tag)
                    )
                    authRejected = true
                    wsAuthenticated = false
                    // Clearing wantConnected and authRejected together blocks every reconnect,
                    // seed and prefetch path until the next connect call.
                    wantConnected.set(false)
                    reconnectJob?.cancel()
                    _connection.value = ConnectionState.Offline
                    _events.tryEmit("auth_failed")
                } else {
                    Log.w(TAG, "WS protocol error (will reconnect): $text")
                    reportWsIssue(
                        message = err ?: "WebSocket protocol error",
                        errorCode = "ws_protocol_error",
                        severity = "warn",
                        extra = mapOf("wsTag" to tag)
                    )
                    wsAuthenticated = false
                    _connection.value = ConnectionState.Offline
                    // The current socket is not closed here. The openSocket run by the reconnect
                    // cancels it and bumps the generation, so its later callbacks are ignored.
                    scheduleReconnect()
                }
            }
            else -> Log.d(TAG, "WS message tag=$tag")
        }
    }

    // Assigning an equal value to a StateFlow emits nothing anyway; the check just skips the
    // write.
    private fun setOnline() {
        if (_connection.value != ConnectionState.Online) {
            _connection.value = ConnectionState.Online
        }
    }

    private fun subscribe(ws: WebSocket, query: String) {
        // Each subscription gets a new random id. The query name is placed into the JSON
        // unescaped, which holds because callers pass only fixed names.
        val id = UUID.randomUUID().toString()
        send(
            ws,
            """{"tag":"SubscribeLiveQuery","id":"$id","query":"$query"}"""
        )
    }

    // Only the first merge per socket logs all key names. Later merges log only when trip or job
    // counts change.
    private var loggedFirstMerge = false
    private var loggedAddressSample = false

    private fun mergeUpdate(root: JsonObject): Boolean = synchronized(entityLock) {
        // The payload may sit under "value", under "liveQueryData", or be the message itself. A
        // nested "update" object then takes priority per key over the payload's own key.
        val valueObj = root["value"] as? JsonObject
            ?: root["liveQueryData"] as? JsonObject
            ?: root
        val updateObj = valueObj["update"] as? JsonObject
        val tripsBefore = tripsById.size
        val jobsBefore = jobsById.size
        // Both trip keys feed the same map, and both driver keys (drivers and staff) feed
        // driversById.
        mergeTrips(updateObj?.get("trips") ?: valueObj["trips"])
        mergeTrips(updateObj?.get("assignedTrips") ?: valueObj["assignedTrips"])
        mergeJobs(updateObj?.get("deliveryJobs") ?: valueObj["deliveryJobs"])
        mergeDrivers(updateObj?.get("drivers") ?: valueObj["drivers"])
        mergeDrivers(updateObj?.get("staff") ?: valueObj["staff"])
        mergePrinters(updateObj?.get("printers") ?: valueObj["printers"])
        // Orders are read from the whole update (or payload) object, and OrderLiveQueryMerge
        // extracts what it needs from it.
        mergeOrders(updateObj ?: valueObj)

        // Job infos are unwrapped from "deliveryJob" when present. They are stored by entityId
        // only, with no deliveryJobId fallback.
        val infos = updateObj?.get("deliveryJobInfos") as? JsonArray
            ?: valueObj["deliveryJobInfos"] as? JsonArray
        infos?.forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            val job = o["deliveryJob"] as? JsonObject ?: o
            val id = job.entityId() ?: return@forEach
            jobsById[id] = job
        }

        val tripsAfter = tripsById.size
        val jobsAfter = jobsById.size
        if (!loggedFirstMerge) {
            loggedFirstMerge = true
            val keys = valueObj.keys.joinToString(",")
            val updateKeys = updateObj?.keys?.joinToString(",") ?: ""
            Log.i(
                TAG,
                "Merge: trips=$tripsAfter jobs=$jobsAfter drivers=${driversById.size} valueKeys=$keys updateKeys=$updateKeys"
            )
        } else if (tripsAfter != tripsBefore || jobsAfter != jobsBefore) {
            Log.d(TAG, "Merge: trips=$tripsAfter jobs=$jobsAfter")
        }
        // This is not a change flag. An update that only carries printers still returns true once
        // any trip or job was cached earlier.
        tripsById.isNotEmpty() || jobsById.isNotEmpty()
    }

    private fun mergeTrips(el: JsonElement?) {
        forEachEntity(el) { obj ->
            val trip = obj["trip"] as? JsonObject ?: obj
            val tripId = trip.entityId() ?: trip["tripId"].asStringOrNull() ?: return@forEachEntity
            tripsById[tripId] = trip
            // Jobs nested under the trip's "deliveryJobs" or "jobs" are also indexed on their own,
            // so jobsById holds jobs from trips as well.
            mergeJobs(trip["deliveryJobs"])
            mergeJobs(trip["jobs"])
        }
    }

    private fun mergeJobs(el: JsonElement?) {
        forEachEntity(el) { obj ->
            val job = obj["deliveryJob"] as? JsonObject ?: obj
            // The id falls back to "deliveryJobId" when entityId is absent, and jobs without
            // either id are skipped.
            val id = job.entityId() ?: job["deliveryJobId"].asStringOrNull() ?: return@forEachEntity
            jobsById[id] = job
        }
    }

    private fun mergeDrivers(el: JsonElement?) {
        forEachEntity(el) { obj ->
            val id = obj.entityId() ?: obj["staffId"].asStringOrNull() ?: return@forEachEntity
            driversById[id] = obj
        }
    }

    // Callers hold entityLock. The printersRevision bump happens once per call, no matter how many
    // printers were stored.
    private fun mergePrinters(el: JsonElement?): Boolean {
        var changed = false
        forEachEntity(el) { obj ->
            val printer = obj["printer"] as? JsonObject ?: obj
            // The id is searched in the inner printer, then its printerId, then the outer row.
            val id = printer.entityId()
                ?: printer["printerId"].asStringOrNull()
                ?: obj.entityId()
                ?: return@forEachEntity
            // The outer row is stored, not the unwrapped printer. snapshotPrinters relies on this
            // when it looks inside obj["printer"].
            printersById[id] = obj
            changed = true
        }
        if (changed) _printersRevision.value++
        return changed
    }

    private fun mergeOrders(root: JsonObject): Boolean {
        val result = OrderLiveQueryMerge.mergeUpdate(ordersById, orderReceiptPrintedEmitted, root)
        var emitted = false
        // One event is emitted per newly printed order. emitted turns true if any tryEmit
        // succeeds.
        result.newlyPrintedOrderIds.forEach { id ->
            if (_orderReceiptPrintedEvents.tryEmit(id)) emitted = true
        }
        return result.changed || emitted
    }

    // Arrays are visited element by element. An object counts as a single entity when it has an id
    // or a deliveryJob/trip wrapper; otherwise it is treated as a map of entities, so
    // {"42":{…},"43":{…}} visits both values.
    private fun forEachEntity(el: JsonElement?, block: (JsonObject) -> Unit) {
        when (el) {
            is JsonArray -> el.forEach { block(it as? JsonObject ?: return@forEach) }
            is JsonObject -> {
                if (el.entityId() != null || el["deliveryJob"] is JsonObject || el["trip"] is JsonObject) {
                    block(el)
                } else {
                    el.values.forEach { child -> (child as? JsonObject)?.let(block) }
                }
            }
            else -> Unit
        }
    }

    private fun bumpCache() {
        // hasEntityData follows only trips and jobs. Orders, drivers or printers alone leave it
        // false.
        _hasEntityData.value = tripsById.isNotEmpty() || jobsById.isNotEmpty()
        _cacheRevision.value++
        scheduleOrderItemsPrefetch()
    }

    // Only one prefetch job runs at a time. When it finishes, it calls this method again, so
    // orders that appeared during the run are handled by the next pass.
    private fun scheduleOrderItemsPrefetch() {
        val token = authToken ?: return
        if (!wantConnected.get() || authRejected) return
        if (orderItemsPrefetchJob?.isActive == true) return
        // The candidate list is built under the lock from the same snapshot the UI sees, so only
        // orders behind visible trips or unassigned jobs are prefetched.
        val missing = synchronized(entityLock) {
            val staff = snapshotForStaffUnlocked()
            val fallback = fallbackAccountId.takeIf { it > 0L }
            // Trip jobs use the trip's accountId when it is positive, else the fallback.
            // Unassigned jobs always use the fallback, which is null while no positive fallback is
            // set.
            val tripJobs = staff.myTrips.flatMap { trip ->
                val accountId = trip.accountId?.takeIf { it > 0L } ?: fallback
                trip.jobs.map { it to accountId }
            }
            val unassignedJobs = staff.unassignedJobs.map { it to fallback }
            (tripJobs + unassignedJobs)
                .distinctBy { it.first.fiscalOrderId }
                .asSequence()
                // Rows missing line items or needing size details.
                .filter { (job, _) ->
                    val oid = job.fiscalOrderId?.toString()
                    // An order is fetched when its socket row and any fetched copy both lack
                    // usable line items, or when the job's summary lines need size details.
                    val base = oid?.let { ordersById[it] }
                    val enriched = oid?.let { enrichedOrdersById[it] }
                    OrderItemsRichness.needsOrderItemsPrefetch(base, enriched) ||
                        OrderItemsRichness.summaryNeedsSizeEnrichment(job.productSummaryLines)
                }
                .mapNotNull { (job, accountId) ->
                    val orderId = job.fiscalOrderId?.takeIf { it > 0L } ?: return@mapNotNull null
                    // Restaurant ID from the WS snapshot when the job itself does not carry it.
                    val restaurantId = job.restaurantId?.takeIf { it > 0L }
                        ?: jobsById.values.firstNotNullOfOrNull { raw ->
                            if (OrderRefResolver.resolvePrimary(raw)?.orderId == orderId) {
                                RestaurantIdResolver.resolve(raw)
                            } else null
                        }?.takeIf { it > 0L }
                    // An order with no restaurant id and no account id can only be fetched through
                    // the Raldavik batch, so it is skipped when that API is not configured.
                    if (restaurantId == null && accountId == null && !raldavikApi.isConfigured()) {
                        return@mapNotNull null
                    }
                    // Orders whose items are complete (attempted) and orders already tried
                    // MAX_ORDER_ITEMS_PREFETCH_ATTEMPTS times are skipped. After 3 failed tries an
                    // order is left alone until the next openSocket clears both maps.
                    val key = orderId.toString()
                    if (key in orderItemsPrefetchAttempted) return@mapNotNull null
                    if ((orderItemsPrefetchAttempts[key] ?: 0) >= MAX_ORDER_ITEMS_PREFETCH_ATTEMPTS) {
                        return@mapNotNull null
                    }
                    OrderItemsFetcher.Target(orderId, restaurantId, accountId)
                }
                .distinctBy { it.orderId }
                .toList()
        }
        // An empty list launches no job, so the self-rescheduling loop in finally comes to rest
        // here.
        if (missing.isEmpty()) return
        Log.i(TAG, "Prefetch order items for ${missing.size} order(s)")
        // Runs on the caller's scope. The batch fetch and the per-order fetches switch to
        // Dispatchers.IO.
        orderItemsPrefetchJob = scope.launch {
            try {
                // Najpierw zbiorczo przez Raldavik API (jeśli skonfigurowane), potem per zamówienie.
                val enrichedById: Map<Long, JsonObject> = if (raldavikApi.isConfigured()) {
                    val batchResult = withContext(Dispatchers.IO) {
                        fetchRaldavikSnapshots(missing)
                    }
                    val body = batchResult.body
                    if (!batchResult.ok) {
                        Log.w(TAG, "Raldavik order-items batch failed: ${batchResult.error ?: batchResult.httpStatus}")
                    } else if (body != null && body.isNotEmpty()) {
                        Log.i(TAG, "Raldavik order-items batch ok count=${body.size}")
                    }
                    // A failed or empty batch yields an empty map. Every target then falls through
                    // to the Repos API in prefetchOrderItems.
                    body ?: emptyMap()
                } else emptyMap()
                // Limits per-order fetches to three at once, even though one async is started per
                // target.
                val semaphore = Semaphore(3)
                val results = missing.map { target ->
                    async(Dispatchers.IO) {
                        prefetchOrderItems(semaphore, target, enrichedById, token)
                    }
                }.awaitAll().filterNotNull()
                // Results are applied under entityLock. The new copy is combined with any earlier
                // one through preferOrder, so a poorer result does not simply replace a richer
                // one.
                synchronized(entityLock) {
                    for ((orderId, fetched) in results) {
                        val merged = OrderItemsRichness.preferOrder(enrichedOrdersById[orderId], fetched) ?: fetched
                        enrichedOrdersById[orderId] = merged
                        val orderRoot = JsonObject(mapOf("order" to enrichedOrdersById[orderId]!!))
                        val lines = OrderItemsSummaryResolver.resolveLines(orderRoot, enrichedOrdersById[orderId])
                        // An order counts as done only once its lines no longer need size details.
                        // Orders still lacking sizes stay eligible until their attempts reach the
                        // limit.
                        if (!OrderItemsRichness.summaryNeedsSizeEnrichment(lines)) {
                            orderItemsPrefetchAttempted.add(orderId)
                        }
                    }
                }
                // Only the revision is bumped, not bumpCache, so applying results does not start a
                // prefetch here; that happens in finally.
                if (results.isNotEmpty()) {
                    _cacheRevision.value++
                }
            } finally {
                // Runs on success, failure and cancellation. Clearing the field first lets the
                // reschedule start a new job; after disconnect, wantConnected is false and it
                // returns at once.
                orderItemsPrefetchJob = null
                scheduleOrderItemsPrefetch()
            }
        }
    }

    // One batch call covering all target order ids. Restaurant and account ids are not sent.
    private fun fetchRaldavikSnapshots(
        targets: List<OrderItemsFetcher.Target>,
    ) = raldavikApi.fetchOrderItems(targets.map { it.orderId })

    private suspend fun prefetchOrderItems(
        semaphore: Semaphore,
        target: OrderItemsFetcher.Target,
        raldavikSnapshots: Map<Long, JsonObject>,
        token: String,
    ): Pair<String, JsonObject>? {
        // The permit is held for the whole fetch and released in finally, even if the Repos call
        // throws.
        semaphore.acquire()
        try {
            val key = target.orderId.toString()
            // The attempt is counted before any fetch, so failures count toward the limit. The
            // first try for an order logs attempt=1.
            orderItemsPrefetchAttempts.merge(key, 1) { a, b -> a + b }
            var enriched = raldavikSnapshots[target.orderId]
            val summaryLines = if (enriched != null) {
                OrderItemsSummaryResolver.resolveLines(JsonObject(mapOf("order" to enriched)), enriched)
            } else {
                emptyList()
            }
            // Fall back to the Repos API when there is no snapshot or it lacks size details.
            val needsRepos = enriched == null || OrderItemsRichness.summaryNeedsSizeEnrichment(summaryLines)
            // The Repos API is called when the batch had no snapshot, or when the snapshot's lines
            // still lack sizes. Its result is merged with the snapshot rather than replacing it.
            if (needsRepos) {
                val fetched = OrderItemsFetcher.fetchOrderWithItems(api, token, target)
                enriched = OrderItemsFetcher.mergeFetchedOrders(enriched, fetched)
            }
            if (enriched == null) {
                Log.w(
                    TAG,
                    "Prefetch items failed orderId=${target.orderId} restaurantId=${target.restaurantId} " +
                        "accountId=${target.accountId} attempt=${orderItemsPrefetchAttempts[key]}",
                )
                return null
            }
            val lines = OrderItemsSummaryResolver.resolveLines(
                JsonObject(mapOf("order" to enriched)),
                enriched,
            )
            Log.i(
                TAG,
                "Prefetch items ok orderId=${target.orderId} attempt=${orderItemsPrefetchAttempts[key]} " +
                    "lines=${lines.joinToString()}",
            )
            // The key is the order id as a String, matching the keys of enrichedOrdersById.
            return key to enriched
        } finally {
            semaphore.release()
        }
    }

    /** Zamówienia z kompletnymi pozycjami — bez ponownego pobierania. */
    private val orderItemsPrefetchAttempted = ConcurrentHashMap.newKeySet<String>()
    // Tries per order id, counted across passes until openSocket clears them. It is a concurrent
    // map because the three parallel fetches update it outside entityLock.
    private val orderItemsPrefetchAttempts = ConcurrentHashMap<String, Int>()

    // The caller must hold entityLock. The result combines the local receipt marks with orders
    // that ReceiptResolver reports as printed.
    private fun snapshotForStaffUnlocked(): DeliverySnapshot {
        val orderReceiptPrinted = ordersById
            .filter { (_, root) -> ReceiptResolver.hasReceiptPrinted(JsonObject(mapOf("order" to root))) }
            .keys
        // Socket rows are copied first. Each fetched order is then laid over its row through
        // preferOrder, falling back to the fetched copy when preferOrder returns null.
        val ordersMerged = LinkedHashMap<String, JsonObject>(ordersById.size + enrichedOrdersById.size)
        ordersMerged.putAll(ordersById)
        for ((id, enriched) in enrichedOrdersById) {
            ordersMerged[id] =
                OrderItemsRichness.preferOrder(ordersMerged[id], enriched) ?: enriched
        }
        return DeliverySnapshotBuilder.buildSnapshot(
            staffId,
            tripsById,
            jobsById,
            driversById,
            printedOrderIds + orderReceiptPrinted,
            ordersMerged
        )
    }

    // A pending seed wins, so a later call with a shorter delay does not replace it.
    private fun scheduleAssignedTripsSeed(delayMs: Long = 2500L) {
        if (seedJob?.isActive == true) return
        val token = authToken ?: return
        seedJob = scope.launch { seedAssignedTripsIfEmpty(delayMs, token) }
    }

    private suspend fun seedAssignedTripsIfEmpty(delayMs: Long, token: String) {
        // The delay gives the LiveQuery stream time to fill the maps. The checks after it skip the
        // HTTP call if the session ended or data arrived meanwhile.
        delay(delayMs)
        if (!wantConnected.get() || authRejected) return
        if (tripsById.isNotEmpty() || jobsById.isNotEmpty()) return
        Log.i(TAG, "Maps empty after LiveQuery — seeding GetAssignedTripsRequest")
        val r = withContext(Dispatchers.IO) { api.getAssignedTrips(token) }
        if (!r.ok) {
            Log.w(TAG, "GetAssignedTrips failed: ${r.error ?: r.httpStatus}")
            reportWsIssue(
                "GetAssignedTrips seed failed: ${r.error ?: r.httpStatus}",
                "ws_seed_trips_failed",
                "warn",
                mapOf("httpStatus" to r.httpStatus.toString()),
            )
            // The cache is bumped even on failure, so hasEntityData and the prefetch check reflect
            // the current maps.
            bumpCache()
            return
        }
        seedFromAssignedTripsResult(r.body)
        bumpCache()
    }

    /** Merges a GetAssignedTrips response into the cache. */
    private fun seedFromAssignedTripsResult(body: JsonElement?) {
        synchronized(entityLock) {
            val obj = body as? JsonObject ?: return
            // The payload is "result" when present, else the whole body. An object payload without
            // a trips/assignedTrips/deliveryJobs array is treated as a single row.
            val payload = obj["result"] ?: obj
            val items: List<JsonElement> = when (payload) {
                is JsonArray -> payload
                is JsonObject -> {
                    val tripsArr = payload["trips"] as? JsonArray
                        ?: payload["assignedTrips"] as? JsonArray
                        ?: payload["deliveryJobs"] as? JsonArray
                    tripsArr?.toList() ?: listOf(payload)
                }
                else -> emptyList()
            }
            // Counts stored trips plus top-level deliveryJob rows. Jobs nested inside trips are
            // not counted, so raw can be lower than the job total.
            var added = 0
            for (item in items) {
                val row = item as? JsonObject ?: continue
                val trip = row["trip"] as? JsonObject ?: row
                val tripId = trip.entityId() ?: trip["tripId"].asStringOrNull()
                if (tripId != null) {
                    tripsById[tripId] = trip
                    added++
                }
                // Jobs may sit on the row itself or inside the trip under either key, and all of
                // them are merged into jobsById.
                mergeJobs(row["deliveryJobs"])
                mergeJobs(trip["deliveryJobs"])
                mergeJobs(trip["jobs"])
                val jobObj = row["deliveryJob"] as? JsonObject
                if (jobObj != null) {
                    val jid = jobObj.entityId() ?: continue
                    jobsById[jid] = jobObj
                    added++
                }
                // The driver is taken from the row, else from the trip, and keyed by entityId or
                // staffId.
                val driver = row["driver"] as? JsonObject ?: trip["driver"] as? JsonObject
                if (driver != null) {
                    val did = driver.entityId() ?: driver["staffId"].asStringOrNull()
                    if (did != null) driversById[did] = driver
                }
            }
            Log.i(TAG, "Seeded from GetAssignedTrips: trips=${tripsById.size} jobs=${jobsById.size} raw=$added")
        }
    }

    private fun scheduleReconnect() {
        // Only one pending reconnect is allowed. Further failures while it waits are absorbed.
        if (!wantConnected.get() || authRejected) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            val attempt = reconnectAttempt.getAndIncrement()
            // The delay doubles from 1 s and is capped at 30 s: attempt 0 waits 1000 ms, 3 waits
            // 8000 ms, and from attempt 5 on min(32000, 30000) gives 30000 ms.
            val delayMs = min(30_000L, 1000L * (1L shl min(attempt, 5)))
            Log.i(TAG, "WS reconnect in ${delayMs}ms (attempt ${attempt + 1})")
            delay(delayMs)
            // Re-checks the session after the delay, since disconnect or an auth rejection may
            // have happened while waiting.
            if (isActive && wantConnected.get() && !authRejected) openSocket()
        }
    }

    private fun requestSyncAllIfReady() {
        val ws = socket ?: return
        // SyncAll is sent only on an authenticated, wanted session, so a manual refresh during a
        // handshake sends nothing.
        if (!wantConnected.get() || authRejected || !wsAuthenticated) return
        sendSyncAll(ws)
    }

    private fun sendSyncAll(ws: WebSocket) {
        val id = UUID.randomUUID().toString()
        send(ws, """{"tag":"SyncAll","syncId":"$id"}""")
    }

    // Every outgoing frame passes through here. OkHttp queues the text and writes it
    // asynchronously.
    private fun send(ws: WebSocket, text: String) {
        ws.send(text)
    }

    private fun reportWsIssue(
        message: String,
        errorCode: String,
        severity: String,
        extra: Map<String, String?> = emptyMap(),
        bypassThrottle: Boolean = false
    ) {
        // staffId is null when unset (0). Keys in extra take precedence over these base keys,
        // because the right-hand map wins in Kotlin map addition.
        val ctx = mapOf(
            "reconnectAttempt" to reconnectAttempt.get().toString(),
            "staffId" to staffId.takeIf { it > 0 }?.toString()
        ) + extra
        errorReporter.report(
            category = "repos_ws",
            severity = severity,
            message = message,
            errorCode = errorCode,
            context = DriverErrorSanitizer.buildContext(ctx),
            bypassThrottle = bypassThrottle
        )
    }

    // TAG names every log line from this client.
    companion object {
        private const val TAG = "ReposWs"

        /** Limit prób pobrania pozycji jednego zamówienia. */
        private const val MAX_ORDER_ITEMS_PREFETCH_ATTEMPTS = 3
    }
}
