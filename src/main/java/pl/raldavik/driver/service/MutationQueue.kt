package pl.raldavik.driver.service

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.mutation.MutationActionUi
import pl.raldavik.driver.data.mutation.MutationQueuePersistence
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.MutationErrorClassifier
import pl.raldavik.driver.util.MutationOutcome

/**
 * Persistent mutation queue backed by [MutationQueuePersistence].
 *
 * ### Architecture
 *  * `_pending` and `_pendingUi` mirror the in-memory queue as [StateFlow]s.
 *  * `worker` is a single coroutine drain loop that reads the HEAD action,
 *    runs it on [ioDispatcher], classifies the result via [MutationErrorClassifier],
 *    and either removes it from the queue (success/already-done/business-fail)
 *    or leaves it HEAD for retry (network failure → exponential backoff).
 *  * Mutations are processed in FIFO order — the queue NEVER reorders. A
 *    business failure on the head still REMOVES the action and is reported
 *    through [onBusinessFailure].
 *  * Network errors keep the FIRST mutation at HEAD (with exponential
 *    backoff). Subsequent mutations wait behind the HEAD.
 *
 * ### Outcome policy (mirrors [MutationErrorClassifier])
 *  - Success / AlreadyDone → remove from queue
 *  - BusinessFailure       → remove from queue, report, notify [onBusinessFailure]
 *  - NetworkRetry          → keep at HEAD, exponential backoff
 *
 * ### Threading contract
 *  * Public convenience methods post a coroutine on the constructor-injected
 *    [scope] — they're safe to call from any dispatcher, including
 *    [Dispatchers.Main].
 *  * Token / staff providers are probed inside the worker; when either is
 *    missing the worker stops until the next [kick].
 */
class MutationQueue(
    private val scope: CoroutineScope,
    private val api: ReposApiClient,
    private val store: MutationQueuePersistence,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val errorReporter: DriverErrorReporter = DriverErrorReporter.get(),
) {
    /** Auth providers read by the worker before each action. */
    var tokenProvider: (() -> String?)? = null
    var staffIdProvider: (() -> Long)? = null
    /** Network reachability guard. When it returns false, the worker waits with backoff instead of calling the API. */
    var networkOnlineProvider: (() -> Boolean)? = null
    /** Local session snapshot used to skip actions that are already applied. */
    var snapshotProvider: (() -> SessionSnapshot?)? = null

    /** Emits a confirmed queue state snapshot — oldest action first. */
    private val _pending = MutableStateFlow<List<MutationAction>>(emptyList())
    val pending: StateFlow<List<MutationAction>> = _pending.asStateFlow()

    /** UI mirror with human labels + status chip. */
    private val _pendingUi = MutableStateFlow<List<MutationActionUi>>(emptyList())
    val pendingUi: StateFlow<List<MutationActionUi>> = _pendingUi.asStateFlow()

    /** Notified when the head action fails with a business error. */
    var onBusinessFailure: ((action: MutationAction, polishMessage: String) -> Unit)? = null

    /** Notified when the queue has been drained after processing actions. */
    var onDrainComplete: (() -> Unit)? = null

    /** Fired after every enqueue/dequeue with the current queue. */
    var onQueueChanged: ((List<MutationAction>) -> Unit)? = null

    private var worker: Job? = null
    private val mutex = Mutex()
    private val queue = ArrayDeque<MutationAction>()
    private var flushing: Boolean = false
    private val backoffAttempt = AtomicInteger(0)

    init {
        // Restore the persisted backlog.
        val restored = store.load()
        if (restored.isNotEmpty()) {
            // This runs in the constructor without the mutex; no other coroutine can touch the
            // queue yet.
            queue.addAll(restored)
            // Publishing is deferred to a coroutine on scope, so pending stays empty until it runs
            // even though the queue is already filled.
            publishPending()
            Log.i(TAG, "Restored ${restored.size} pending mutation(s)")
        }
    }

    // ── Producer side (non-blocking, safe on any dispatcher) ─────────────

    /** Append a single mutation and kick the worker. */
    fun enqueue(action: MutationAction) {
        scope.launch {
            mutex.withLock {
                queue.addLast(action)
                persistLocked()
                publishPendingLocked()
            }
            // Callbacks are invoked outside the lock so a listener that calls back into the queue
            // cannot deadlock on the non-reentrant Mutex.
            onQueueChanged?.invoke(_pending.value)
            // Called after the lock is released; if a worker is already active this does nothing
            // and the running loop picks up the new tail.
            kick()
        }
    }

    /** Append a batch under a single lock and kick the worker. */
    fun enqueueAll(actions: List<MutationAction>) {
        // An empty batch returns without launching, so it triggers no persist, publish or kick.
        if (actions.isEmpty()) return
        scope.launch {
            mutex.withLock {
                for (a in actions) queue.addLast(a)
                persistLocked()
                publishPendingLocked()
            }
            onQueueChanged?.invoke(_pending.value)
            kick()
        }
    }

    /** Kick the worker if it isn't running (idempotent). */
    fun kick() {
        val current = worker
        // Guards against a second concurrent drain loop; two loops would race on the same head.
        if (current != null && current.isActive) return
        worker = scope.launch { drainLoop() }
    }

    /** Cancel the drain loop. */
    fun cancelWorker() {
        // Only the loop is cancelled; the queue and its persisted copy are kept, and a later kick
        // restarts from the same head.
        worker?.cancel()
        worker = null
    }

    /** Number of mutations pending in the queue (HEAD + tail). */
    fun pendingCount(): Int = _pending.value.size

    // ── Worker ───────────────────────────────────────────────────────────

    /**
     * Drain the queue end-to-end, processing one mutation at a time.
     * Stops when the queue is empty, auth is missing, or the service scope cancels.
     */
    private suspend fun drainLoop() {
        while (scope.isActive) {
            // Only the read of the head is locked; the lock is released before the API call, so
            // enqueue can append while a request is in flight.
            val head = mutex.withLock { queue.firstOrNull() }
            if (head == null) {
                // Queue drained — release the idle signal.
                if (flushing) {
                    flushing = false
                    onDrainComplete?.invoke()
                }
                return
            }
            // Set before the auth check, so onDrainComplete fires once when a drain that saw at
            // least one action later finds the queue empty.
            flushing = true

            val token = tokenProvider?.invoke()
            // A missing staff provider becomes 0, which fails the check below, so either provider
            // being unset pauses the drain.
            val staffId = staffIdProvider?.invoke() ?: 0L
            if (token.isNullOrBlank() || staffId <= 0L) {
                Log.w(TAG, "No auth — pause drain")
                // Returning leaves the head in place and does not clear flushing; draining resumes
                // only when kick is called again.
                return
            }

            // Network guard: if service says we're offline, wait with backoff before re-checking.
            if (networkOnlineProvider?.invoke() == false) {
                // The attempt counter is shared with the network-retry branch and is not reset
                // when the device comes back online; only a Success, AlreadyDone or
                // BusinessFailure outcome resets it.
                delay(backoffMs(backoffAttempt.getAndIncrement()))
                continue
            }

            // Already-satisfied short-circuit — skip the HTTP round trip when the
            // local snapshot already reflects the desired state.
            if (isAlreadySatisfiedLocally(head, staffId)) {
                completeHead(MutationOutcome.AlreadyDone, head, null)
                continue
            }

            // The API helpers block, so they run on ioDispatcher rather than on the scope's
            // dispatcher.
            val result = withContext(ioDispatcher) {
                execute(token, staffId, head)
            }

            val outcome = MutationErrorClassifier.classify(result, head)
            when (outcome) {
                MutationOutcome.Success, MutationOutcome.AlreadyDone -> {
                    backoffAttempt.set(0)
                    completeHead(outcome, head, null)
                }
                MutationOutcome.NetworkRetry -> {
                    // HEAD stays — exponential backoff and try again.
                    Log.w(TAG, "Network retry for ${head.clientActionId}: ${result.error}")
                    // The head is not removed, so the same action is retried on the next pass
                    // after the delay.
                    delay(backoffMs(backoffAttempt.getAndIncrement()))
                }
                MutationOutcome.BusinessFailure -> {
                    val message = MutationErrorClassifier.failureMessage(result, head)
                    errorReporter.report(
                        category = "mutation_queue",
                        severity = "warn",
                        message = message,
                        errorCode = "mutation_business_failure",
                        context = DriverErrorSanitizer.buildContext(mapOf(
                            "actionType" to head::class.simpleName,
                            "clientActionId" to head.clientActionId,
                            "label" to head.labelPl,
                            "httpStatus" to result.httpStatus.toString(),
                        )),
                    )
                    // The head is removed; the failure is passed on to onBusinessFailure.
                    completeHead(outcome, head, message)
                    // Reset after completeHead so the next action starts with the shortest delay.
                    backoffAttempt.set(0)
                }
            }
        }
    }

    /** Remove [head], persist, publish. */
    private suspend fun completeHead(
        outcome: MutationOutcome,
        head: MutationAction,
        businessError: String?,
    ) {
        mutex.withLock {
            // Re-check head identity in case it was already removed.
            val currentHead = queue.firstOrNull()
            // Compared by clientActionId, not by reference, so a head that was already removed and
            // replaced by another action is left alone instead of dropping the wrong entry.
            if (currentHead?.clientActionId == head.clientActionId) {
                queue.removeFirst()
                persistLocked()
                publishPendingLocked()
            }
        }
        onQueueChanged?.invoke(_pending.value)
        if (outcome == MutationOutcome.BusinessFailure && businessError != null) {
            onBusinessFailure?.invoke(head, businessError)
        }
    }

    // ── Fast-path: already satisfied locally ─────────────────────────────

    /**
     * Returns true when the last-known-local [SessionSnapshot] already reflects
     * the desired end-state of this mutation, so the API call can be skipped.
     */
    private fun isAlreadySatisfiedLocally(
        head: MutationAction,
        staffId: Long,
    ): Boolean {
        // With no snapshot provider or no snapshot, every action goes to the API.
        val snap = snapshotProvider?.invoke() ?: return false
        return when (head) {
            is MutationAction.AssignTrip -> {
                // Already assigned-to-me if trip appears in my trips AND driverId == staffId
                snap.myTrips.any { it.id == head.tripId && it.driverId == staffId }
            }
            is MutationAction.AssignJobs -> {
                // Already assigned when every requested job is inside a trip I own
                // AND is no longer in the unassigned pool.
                val wantSet = head.jobIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                // An AssignJobs with no non-blank job ids counts as already done, so it is dropped
                // without any API call.
                if (wantSet.isEmpty()) return true
                val mine = snap.myTrips.flatMap { it.jobs }.map { it.id }.toSet()
                if (!wantSet.all { it in mine }) return false
                // Must not still appear in unassigned
                snap.unassignedJobs.none { it.id in wantSet }
            }
            is MutationAction.ChangeTripStatus -> {
                snap.myTrips.any { it.id == head.tripId && it.status.equals(head.tripStatus, ignoreCase = true) }
            }
            is MutationAction.ChangeJobStatus -> {
                val allJobs = snap.myTrips.flatMap { it.jobs } + snap.unassignedJobs
                val found = allJobs.firstOrNull { it.id == head.jobId }
                found != null && found.status.equals(head.statusTag, ignoreCase = true)
            }
            is MutationAction.ChangeDuty -> {
                snap.onDuty == head.onDuty
            }
        }
    }

    // ── Dispatcher → existing ReposApiClient typed helpers ───────────────

    internal fun execute(
        token: String,
        staffId: Long,
        action: MutationAction,
    ): ReposApiClient.RpcResult = when (action) {
        is MutationAction.AssignTrip ->
            api.assignDriverToTrip(token, action.tripId, staffId)
        is MutationAction.AssignJobs ->
            api.assignDriverToJobs(token, staffId, action.jobIds)
        is MutationAction.ChangeTripStatus ->
            api.changeTripStatus(token, action.tripId, action.tripStatus)
        is MutationAction.ChangeJobStatus ->
            // Branch to the not-delivered RPC when it was requested AND has both fields.
            if (action.statusTag.equals("NotDelivered", ignoreCase = true) &&
                !action.notDeliveredGuilty.isNullOrBlank() &&
                !action.notDeliveredReason.isNullOrBlank()
            ) api.changeDeliveryJobStatusNotDelivered(
                    token, action.jobId, action.notDeliveredGuilty, action.notDeliveredReason,
                )
            else api.changeDeliveryJobStatus(token, action.jobId, action.statusTag)
        is MutationAction.ChangeDuty ->
            api.changeDriverStatus(token, staffId, action.onDuty)
    }

    // ── Persistence helpers ─────────────────────────────────────────────

    private fun persistLocked() {
        // Every change rewrites the whole queue, so what is stored always matches the in-memory
        // order.
        store.save(queue.toList())
    }

    private fun publishPending() {
        scope.launch { mutex.withLock { publishPendingLocked() } }
    }

    private fun publishPendingLocked() {
        val snapshot = queue.toList()
        _pending.value = snapshot
        val head = snapshot.firstOrNull()
        _pendingUi.value = snapshot.map { a ->
            MutationActionUi(
                clientActionId = a.clientActionId,
                labelPl = a.labelPl,
                enqueuedAtEpochMs = a.enqueuedAtEpochMs,
                statusLabel = if (a == head) "Ponawianie…" else "Oczekuje",
            )
        }
    }

    // ── Backoff ─────────────────────────────────────────────────────────

    private fun backoffMs(attempt: Int): Long {
        // Attempt is clamped to 0..5 before shifting, so the delay doubles 1s, 2s, 4s, 8s, 16s,
        // 32s and then stays put; the clamp also keeps a large attempt count from overflowing the
        // shift. With a 30s cap, attempt 5 and above all yield 30_000 ms.
        val exp = 1L shl attempt.coerceIn(0, 5)
        return (exp * 1_000L).coerceAtMost(30_000L)
    }

    companion object { private const val TAG = "MutationQueue" }
}
