/*
 * Collects error events from anywhere in the process, adds the current session context, and
 * uploads them in batches. report() works under the instance lock: it keeps a breadcrumb trail,
 * applies once and time-based throttling, and appends to a bounded queue, then flushes at once or
 * schedules a delayed flush on an IO coroutine. flush() drains the queue under the lock but makes
 * the network call outside it, and puts a failed batch back at the front.
 */
package pl.raldavik.driver.util

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import pl.raldavik.driver.data.model.DriverErrorEvent
import pl.raldavik.driver.data.model.DriverErrorIngestPayload
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

/**
 * Zgłoszenia błędów aplikacji: [DriverErrorEvent] z kontekstem sesji, wysyłane paczkami
 * ([DriverErrorIngestPayload]) do panelu przez [RaldavikApiClient].
 * Jeden egzemplarz na proces ([get]); [api] ustawia start aplikacji (adres i klucz z ustawień).
 */
class DriverErrorReporter private constructor() {

    /** Until a configured client is set, events wait in the queue (bounded). */
    @Volatile var api: RaldavikApiClient = RaldavikApiClient()

    /**
     * Replaced as a whole and read once per report, so one event never mixes two contexts.
     */
    @Volatile private var session = DriverErrorSessionContext()
    private val pending = ArrayList<DriverErrorEvent>()
    private val lastQueuedAt = HashMap<String, Long>()
    private val onceSignatures = HashSet<String>()
    /**
     * The last MAX_BREADCRUMBS summaries of reported events, dropped ones included, oldest first.
     */
    private val breadcrumbs = ArrayDeque<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var flushJob: Job? = null

    fun setSessionContext(context: DriverErrorSessionContext) {
        session = context
    }

    /**
     * Queues one event. The fingerprint is [signature], else [errorCode], else [category]; the same
     * fingerprint is queued at most once per [THROTTLE_MS] unless [bypassThrottle], and only once
     * per process with [once]. [flushImmediately] sends on the calling thread.
     */
    fun report(
        category: String,
        severity: String,
        message: String,
        errorCode: String? = null,
        context: JsonObject? = null,
        signature: String? = null,
        once: Boolean = false,
        includeBreadcrumbs: Boolean = false,
        bypassThrottle: Boolean = false,
        flushImmediately: Boolean = false,
        justification: String? = null,
        canRequestAuth: Boolean = false,
        retryable: Boolean = false,
    ) {
        val fingerprint = signature ?: errorCode ?: category
        val text = DriverErrorSanitizer.sanitizeMessage(message)
        val now = System.currentTimeMillis()
        synchronized(this) {
            // Snapshot taken before this event is added, so its breadcrumbs list only earlier
            // events.
            val crumbs = breadcrumbs.toList()
            breadcrumbs.addLast("$category/${errorCode ?: "-"}: ${text.take(200)}")
            if (breadcrumbs.size > MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            // Checked after the breadcrumb is recorded, so dropped events still show up in later
            // trails.
            if (once && !onceSignatures.add(fingerprint)) return
            val last = lastQueuedAt[fingerprint]
            // Example: queued at t=0, the same fingerprint is dropped at 30 000 ms and queued at
            // 61 000 ms; a bypassed event still restarts the window.
            if (!bypassThrottle && last != null && now - last < THROTTLE_MS) return
            lastQueuedAt[fingerprint] = now
            val s = session
            // Caller context goes in first, so session keys with the same name replace it.
            val extra = buildMap {
                context?.let { putAll(it) }
                s.connection?.let { put("connection", JsonPrimitive(it.name)) }
                s.onDuty?.let { put("onDuty", JsonPrimitive(it)) }
                s.networkOnline?.let { put("networkOnline", JsonPrimitive(it)) }
                justification?.let { put("justification", JsonPrimitive(it)) }
                if (canRequestAuth) put("canRequestAuth", JsonPrimitive(true))
                if (retryable) put("retryable", JsonPrimitive(true))
                if (includeBreadcrumbs) put("breadcrumbs", JsonArray(crumbs.map(::JsonPrimitive)))
            }
            pending += DriverErrorEvent(
                category = category,
                severity = severity,
                staffId = s.staffId?.toString(),
                staffName = s.staffName,
                accountId = s.accountId?.toInt(),
                fingerprint = fingerprint,
                message = text,
                errorCode = errorCode,
                context = extra.takeIf { it.isNotEmpty() }?.let(::JsonObject),
                deviceModel = Build.MODEL,
            )
            // Past 100 events the oldest are discarded.
            while (pending.size > MAX_PENDING) pending.removeAt(0)
        }
        if (flushImmediately) flush() else scheduleFlush()
    }

    /** Sends everything queued as one batch, on the calling thread; a failed batch is queued again. */
    fun flush() {
        // Taken and cleared under the lock so the network call runs without it and new reports
        // start a fresh list.
        val batch = synchronized(this) { pending.toList().also { pending.clear() } }
        if (batch.isEmpty()) return
        if (!api.ingestDriverErrors(DriverErrorIngestPayload(batch)).ok) {
            synchronized(this) {
                // Put back ahead of anything reported meanwhile to keep the order; nothing retries
                // by itself, so the flush a later report triggers sends it again.
                pending.addAll(0, batch)
                while (pending.size > MAX_PENDING) pending.removeAt(0)
            }
        }
    }

    private fun scheduleFlush() {
        synchronized(this) {
            // One delayed flush at a time: reports at 0 s, 1 s and 3 s all go out in the batch
            // sent at about 5 s.
            if (flushJob?.isActive == true) return
            flushJob = scope.launch {
                delay(BATCH_DELAY_MS)
                flush()
            }
        }
    }

    companion object {
        private const val THROTTLE_MS = 60_000L
        private const val BATCH_DELAY_MS = 5_000L
        private const val MAX_PENDING = 100
        private const val MAX_BREADCRUMBS = 20

        @Volatile private var instance: DriverErrorReporter? = null

        /**
         * Double-checked locking: the lock is only taken while no instance exists yet.
         */
        fun get(): DriverErrorReporter =
            instance ?: synchronized(this) { instance ?: DriverErrorReporter().also { instance = it } }
    }
}
