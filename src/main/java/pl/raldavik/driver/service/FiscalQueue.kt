/*
 * Runs orders through fiscalization one at a time on a single coroutine worker. Each queued item
 * is checked for a session, ids and an amount. RePOS is then asked to prepare the receipt, the
 * Posnet printer prints it, and the printed number is sent back to RePOS in a finalize call. A
 * shared cancel flag is read between items, before printing, inside the printer callback and after
 * printing. Any abort after an accepted prepare re-sends prepare with retry set. Progress for the
 * UI goes through a state flow whose stage is inferred from the label text when not given, and a
 * set of busy order ids keeps an order from being queued twice.
 */
package pl.raldavik.driver.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import pl.raldavik.driver.data.fiscal.FiscalReceiptPayload
import pl.raldavik.driver.data.fiscal.posnet.PosnetFiscalPrintResult
import pl.raldavik.driver.data.fiscal.posnet.PosnetFiscalPrinter
import pl.raldavik.driver.data.fiscal.posnet.PosnetReceiptContent
import pl.raldavik.driver.data.model.FiscalProgress
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.FiscalReceiptNumberValidator
import pl.raldavik.driver.util.FiscalReceiptState

/**
 * Kolejka fiskalizacji: SetOrderReceiptInfo (prepare → Posnet → finalize) z postępem w UI.
 */
class FiscalQueue(
    private val scope: CoroutineScope,
    private val api: ReposApiClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val errorReporter: DriverErrorReporter = DriverErrorReporter.get(),
    private val posnetPrinter: PosnetFiscalPrinter = PosnetFiscalPrinter()
) {
    /**
     * One order to fiscalize. A null or non-positive totalGrosze makes the worker ask
     * totalGroszeFetcher. forceReprint skips the already-printed check and always sets the retry
     * flag on the first prepare; retryPrepare only asks for it, subject to the poisoned-receipt
     * rule in the worker.
     */
    data class Item(
        val orderId: String,
        val restaurantId: Long,
        val totalGrosze: Long? = null,
        val retryPrepare: Boolean = false,
        val forceReprint: Boolean = false,
        val accountId: Long = 0L
    )

    /**
     * Filled by enqueue and drained from the front by the worker; cancelCurrent and clear empty
     * it.
     */
    private val queue = ArrayDeque<Item>()
    /**
     * The only coroutine that drains the queue; ensureWorker starts a new one only when this one
     * is not active.
     */
    private var worker: Job? = null
    /**
     * Set by cancelCurrent and clear; reset by enqueue and ensureWorker, so items queued after a
     * cancel are processed again.
     */
    private val cancelRequested = AtomicBoolean(false)
    /**
     * True only while printOnPosnet is inside the printer call (reset in a finally block);
     * cancelCurrent reads it to decide whether a separate printer cancel is needed.
     */
    private val printSessionActive = AtomicBoolean(false)

    /**
     * Exists only during awaitSecondaryReceiptConfirmation; onOrderReceiptPrinted completes it
     * with true, cancelCurrent and clear with false.
     */
    private var receiptWaiter: CompletableDeferred<Boolean>? = null

    /**
     * The order the secondary confirmation is waiting for; the poll job stops as soon as this is
     * cleared or changed.
     */
    private var waitingOrderId: String? = null

    /**
     * Null means no progress is shown; in debug-trace mode a finished state stays here with
     * awaitingDismiss until dismissProgress or the next enqueue.
     */
    private val _progress = MutableStateFlow<FiscalProgress?>(null)
    val progress: StateFlow<FiscalProgress?> = _progress.asStateFlow()

    /** Zamówienia w kolejce lub w trakcie fiskalizacji. */
    private val _busyOrderIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Ids are added by enqueue and removed one by one as each item finishes; the whole set is
     * emptied when the worker ends, on a missing token, and by cancelCurrent and clear.
     */
    val busyOrderIds: StateFlow<Set<String>> = _busyOrderIds.asStateFlow()

    /** Licznik prób samodzielnego Cancel-a na Posnet. */
    val standaloneCancelAttempts = AtomicInteger(0)

    /**
     * Lets tests observe whether a print call is in progress.
     */
    fun isPrintSessionActiveForTest(): Boolean = printSessionActive.get()

    /**
     * A missing provider or a null token stops the whole queue with "Brak sesji"; it does not just
     * skip the item.
     */
    var tokenProvider: (() -> String?)? = null
    /** IP drukarki Posnet z ustawień. */
    var posnetHostProvider: (() -> String?)? = null
    /** Test. tryb: wydruk bez fiskalizacji (nonfiscal). */
    var testNonFiscalProvider: (() -> Boolean)? = null
    /**
     * Consulted only when the item carries no positive total; a null or non-positive result skips
     * the item with an error.
     */
    var totalGroszeFetcher: (suspend (String, Item) -> Long?)? = null
    /**
     * Called once before prepare and again after a prepare answered with success false. Its
     * alreadyPrinted, needsRetry and poisonedReceipt fields steer the pipeline.
     */
    var receiptStateFetcher: (suspend (String, Item) -> FiscalReceiptState?)? = null
    /** Szczegóły zamówienia do treści paragonu. */
    var orderDetailsFetcher: (suspend (String, Item) -> JsonObject?)? = null
    /** Testy: zastępuje PosnetFiscalPrinter. */
    var posnetPrintOverride: (suspend (
        host: String,
        order: JsonObject?,
        totalGrosze: Long
    ) -> PosnetFiscalPrintResult?)? = null

    /**
     * When null, the secondary receipt confirmation is skipped entirely.
     */
    var receiptPrintedPoller: (suspend (String, Item) -> Boolean)? = null
    /** Testy: zastępuje wywołanie [PosnetFiscalPrinter.cancelTransaction]. */
    var standaloneCancelOverride: (suspend (String) -> Unit)? = null
    /**
     * When it returns true, progress keeps timestamped log lines and a finished run stays on
     * screen until dismissed.
     */
    var debugTraceProvider: (() -> Boolean)? = null
    /** Paragon w Posnet OK, przed finalize w RePOS. */
    var onReceiptCompleted: ((String) -> Unit)? = null
    /** Przerwanie po prepare (anulowanie/błąd Posnet). */
    var onReceiptAborted: ((String) -> Unit)? = null

    /**
     * Also removes a finished state held for debug, which otherwise stays on screen.
     */
    fun dismissProgress() {
        _progress.value = null
    }

    private fun isDebugTrace(): Boolean = debugTraceProvider?.invoke() == true

    /**
     * Builds a fresh FiscalProgress on every call. The stage comes from the argument, or else from
     * inferStage using the label and the previous stage. Log lines are kept only in debug-trace
     * mode, capped to the last 400. Without debug the logs are empty, so switching debug on starts
     * a new log. awaitingDismiss is set only when the call marks the end and debug is on.
     */
    private fun setProgress(
        current: Int,
        total: Int,
        label: String,
        stage: String? = null,
        finished: Boolean = false
    ) {
        val previous = _progress.value
        val resolvedStage = stage ?: inferStage(label, previous?.stage)
        val debugTrace = isDebugTrace()
        val trace = if (debugTrace) {
            // Produces lines such as "12:03:45.120  [prepare] Przygotowanie paragonu… (123)".
            val line = "${SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY).format(Date())}  [$resolvedStage] $label"
            (previous?.logs ?: emptyList()).plus(line).takeLast(400)
        } else {
            emptyList()
        }
        _progress.value = FiscalProgress(
            current = current,
            total = total,
            label = label,
            stage = resolvedStage,
            logs = trace,
            awaitingDismiss = finished && debugTrace
        )
    }

    /**
     * Runs when the worker ends. In debug mode the last state is marked finished, with a stage
     * taken from the label. For example, label "Błąd: …" with stage "line" becomes "error". A
     * state already awaiting dismissal is left unchanged. Without debug the progress is cleared.
     */
    private fun clearProgressOrHoldForDebug() {
        val snapshot = _progress.value ?: return
        if (isDebugTrace()) {
            if (!snapshot.awaitingDismiss) {
                val stage = when {
                    snapshot.stage == "error" || snapshot.label.startsWith("Błąd") -> "error"
                    snapshot.stage == "cancelled" || snapshot.label.startsWith("Anulowano") -> "cancelled"
                    else -> "done"
                }
                setProgress(snapshot.current, snapshot.total, snapshot.label, stage, finished = true)
            }
        } else {
            _progress.value = null
        }
    }

    /**
     * The first matching rule wins, so the order matters. "Błąd finalize: …" gives error before
     * the finalize rule can match, and "Resetuję prepare…" gives prepare. A label matching
     * nothing, such as "Brak sesji", keeps the previous stage; only when there is none does it
     * default to prepare.
     */
    private fun inferStage(label: String, previous: String?): String {
        val l = label.lowercase()
        return when {
            l.startsWith("błąd") || l.contains("błąd finalize") -> "error"
            l.startsWith("anulowano") -> "cancelled"
            l.contains("przygotowanie") || l.contains("prepare") || l.contains("ponawiam prepare") -> "prepare"
            l.contains("zapis numeru") || l.contains("finalize") || l.contains("paragon wydrukowany") -> "finalize"
            l.contains("odczyt numeru") || l.contains("scnt") -> "scnt"
            l.contains("zamykanie") || l.contains("close") -> "close"
            l.contains("płatność") || l.contains("payment") -> "payment"
            l.contains("pozycj") || l.contains("line") -> "line"
            l.contains("drukuję na posnet") || l.contains("wydruk testowy") -> "init"
            previous != null -> previous
            else -> "prepare"
        }
    }

    /**
     * Filters only against orders already busy, not between items within the same call. A held
     * debug state is cleared so the new run starts with a fresh log. The cancel flag is reset
     * before the worker is ensured.
     */
    fun enqueue(items: List<Item>) {
        if (items.isEmpty()) return
        val busy = _busyOrderIds.value
        val toAdd = items.filter { it.orderId !in busy }
        if (toAdd.isEmpty()) return
        val progress = _progress.value
        if (progress != null && progress.awaitingDismiss) {
            _progress.value = null
        }
        cancelRequested.set(false)
        _busyOrderIds.value = busy + toAdd.map { it.orderId }.toSet()
        queue.addAll(toAdd)
        ensureWorker()
    }

    /** Potwierdzenie wydruku paragonu dla oczekującego zamówienia. */
    fun onOrderReceiptPrinted(orderId: String) {
        if (waitingOrderId != orderId) return
        receiptWaiter?.complete(true)
    }

    /**
     * The host and the print-session flag are read before the background cancel is launched, so
     * the decision reflects the moment of cancelling. The queue and busy set are emptied at once
     * and a finished "cancelled" state is shown.
     */
    fun cancelCurrent() {
        cancelRequested.set(true)
        receiptWaiter?.complete(false)
        receiptWaiter = null
        waitingOrderId = null
        queue.clear()
        _busyOrderIds.value = emptySet()
        setProgress(0, 0, "Anulowano fiskalizację", stage = "cancelled", finished = true)
        val host = posnetHostProvider?.invoke()?.trim().orEmpty()
        val printing = printSessionActive.get()
        // Runs on the IO dispatcher because it may talk to the printer and report over the
        // network.
        scope.launch(ioDispatcher) {
            cancelCurrent(host, printing)
        }
        // A running worker is left alive, printing or not, and stops at its own cancelRequested
        // checks: the printer can react, a prepare is reset, and a printed receipt's number is
        // still finalized. Only a worker that has already ended is dropped.
        if (!printing && worker?.isActive != true) {
            worker?.cancel()
            worker = null
        }
        // After 1.5 s the cancel label is cleared, or held in debug mode, but only if no other
        // label has replaced it in the meantime, for example from a new enqueue.
        scope.launch {
            delay(1500)
            val prog = _progress.value
            if (prog != null && prog.label.startsWith("Anulowano")) {
                if (isDebugTrace()) {
                    setProgress(prog.current, prog.total, prog.label, stage = "cancelled", finished = true)
                } else {
                    _progress.value = null
                }
            }
        }
    }

    /**
     * Unlike cancelCurrent, this cancels the worker job immediately, sends nothing to the printer,
     * reports nothing and clears progress even in debug mode.
     */
    fun clear() {
        cancelRequested.set(true)
        worker?.cancel()
        queue.clear()
        receiptWaiter?.complete(false)
        receiptWaiter = null
        waitingOrderId = null
        _progress.value = null
        _busyOrderIds.value = emptySet()
        worker = null
    }

    /**
     * Anuluje bieżącą fiskalizację. Gdy nie trwa sesja druku, a host Posnet jest znany,
     * wysyła osobny cancel do drukarki (błędy są ignorowane), po czym raportuje anulowanie.
     */
    private suspend fun cancelCurrent(posnetHost: String, printSessionActive: Boolean) {
        // A separate printer cancel is sent only when a host is known and no print call is
        // running. During a print call the printer sees the cancel through the callback passed in
        // printResult.
        val standaloneCancel = posnetHost.isNotEmpty() && (!printSessionActive)
        if (standaloneCancel) {
            standaloneCancelAttempts.incrementAndGet()
            // Errors from the printer cancel are swallowed; the cancellation is reported either
            // way.
            runCatching {
                standaloneCancelOverride?.invoke(posnetHost) ?: posnetPrinter.cancelTransaction(posnetHost)
            }
        }
        errorReporter.report(
            category = "fiscal",
            severity = "info",
            message = "Fiscalization cancelled by user",
            errorCode = "fiscal_posnet_cancelled",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "posnetHost" to posnetHost,
                    "printSessionActive" to printSessionActive.toString(),
                    "standaloneCancel" to standaloneCancel.toString(),
                )
            ),
            retryable = true,
        )
    }

    private fun releaseBusyOrder(orderId: String) {
        _busyOrderIds.value = _busyOrderIds.value - orderId
    }

    /**
     * total is the queue size when the worker starts. The shown total grows if items arrive
     * mid-run. For example, start with [A,B], then C,D,E are enqueued while A runs. At B, index 2
     * plus 3 still queued gives max(2,5)=5.
     */
    private fun ensureWorker() {
        if (worker?.isActive == true) return
        cancelRequested.set(false)
        worker = scope.launch {
            val total = queue.size
            var index = 0
            while (isActive && !cancelRequested.get() && queue.isNotEmpty()) {
                val item = queue.removeFirst()
                // false = przerwij przetwarzanie kolejki (anulowanie lub brak sesji)
                val step = suspend suspend@{
                    if (cancelRequested.get()) return@suspend false
                    index++
                    val queueTotal = max(total, index + queue.size)
                    setProgress(
                        index,
                        queueTotal,
                        "Przygotowanie paragonu… (${item.orderId})"
                    )
                    // On a missing token, items still in the queue remain there and are processed
                    // by the next worker started by enqueue.
                    val token = tokenProvider?.invoke()
                    if (token == null) {
                        setProgress(index, queueTotal, "Brak sesji")
                        _busyOrderIds.value = emptySet()
                        return@suspend false
                    }
                    // The order id must parse as a Long and the restaurant id must be positive;
                    // otherwise the item is skipped after a 1 s pause.
                    val orderIdNum = item.orderId.toLongOrNull()
                    if (orderIdNum == null || item.restaurantId <= 0) {
                        val msg = "Brak restaurantId/orderId dla paragonu ${item.orderId}"
                        setProgress(index, queueTotal, "Błąd: $msg")
                        errorReporter.report(
                            category = "fiscal",
                            severity = "warn",
                            message = msg,
                            errorCode = "fiscal_missing_order_context",
                            context = DriverErrorSanitizer.buildContext(mapOf("orderId" to item.orderId))
                        )
                        delay(1000)
                        return@suspend true
                    }
                    // The item's own total wins when positive; only then is the fetcher asked.
                    val totalGrosze = item.totalGrosze?.takeIf { it > 0 }
                        ?: totalGroszeFetcher?.invoke(token, item)
                    if (totalGrosze == null || totalGrosze <= 0) {
                        val msg =
                            "Brak kwoty zamówienia dla paragonu ${item.orderId} — odśwież listę dostaw"
                        setProgress(index, queueTotal, "Błąd: $msg")
                        errorReporter.report(
                            category = "fiscal",
                            severity = "warn",
                            message = msg,
                            errorCode = "fiscal_missing_total",
                            context = DriverErrorSanitizer.buildContext(mapOf("orderId" to item.orderId))
                        )
                        delay(1500)
                        return@suspend true
                    }

                    val nonFiscal = testNonFiscalProvider?.invoke() == true
                    val preFetchedState = receiptStateFetcher?.invoke(token, item)
                    // An order RePOS already reports as printed is skipped, unless this is a test
                    // non-fiscal print or a forced reprint.
                    if (!nonFiscal && !item.forceReprint &&
                        preFetchedState != null &&
                        preFetchedState.alreadyPrinted
                    ) {
                        setProgress(
                            index,
                            queueTotal,
                            alreadyPrintedLabel(item.orderId, preFetchedState.receiptNumber)
                        )
                        delay(1500)
                        return@suspend true
                    }

                    if (nonFiscal) {
                        runTestNonFiscalPipeline(
                            index = index,
                            total = queueTotal,
                            token = token,
                            item = item,
                            totalGrosze = totalGrosze
                        )
                    } else {
                        // Worked cases: with needsRetry true and poisonedReceipt true (not
                        // forced), retryPrepare is false. With needsRetry true and poisonedReceipt
                        // false or no state, it is true. With forceReprint it is always true. An
                        // Item.retryPrepare of true with no fetched state also yields true.
                        val forcePrepare = item.retryPrepare ||
                            item.forceReprint ||
                            (preFetchedState?.needsRetry == true)
                        val retryPrepare = item.forceReprint ||
                            (preFetchedState?.poisonedReceipt != true && forcePrepare)
                        runFiscalPipeline(
                            index = index,
                            total = queueTotal,
                            token = token,
                            item = item,
                            orderIdNum = orderIdNum,
                            totalGrosze = totalGrosze,
                            retryPrepare = retryPrepare,
                            prefetchedState = preFetchedState
                        )
                    }
                    // When the item ended on an error label, the worker pauses 1.5 s so the
                    // message can be read before the next item overwrites it.
                    val prog = _progress.value
                    if (prog != null && prog.label.startsWith("Błąd:")) {
                        delay(1500L)
                    }
                    true
                }
                // The finally block frees the order id even if the step throws or the worker is
                // cancelled mid-step.
                val keepGoing = try {
                    step()
                } finally {
                    releaseBusyOrder(item.orderId)
                }
                if (!keepGoing) break
            }
            // Reached when the queue empties, a cancel is seen or a step returns false.
            clearProgressOrHoldForDebug()
            _busyOrderIds.value = emptySet()
        }
    }

    /**
     * Returns true only after finalize succeeds. The order is: order details, amount, prepare
     * (with at most one re-prepare), cancel check, print, receipt-number check,
     * onReceiptCompleted, finalize with retries, then secondary confirmation. Every abort after an
     * accepted prepare goes through recoverPrepareAfterPrintAbort; prepare failures do not.
     */
    private suspend fun runFiscalPipeline(
        index: Int,
        total: Int,
        token: String,
        item: Item,
        orderIdNum: Long,
        totalGrosze: Long,
        retryPrepare: Boolean,
        prefetchedState: FiscalReceiptState?
    ): Boolean {
        val order = orderDetailsFetcher?.invoke(token, item)
        // The amount built from the order details may differ from the list amount; this one value
        // is used for prepare, print and finalize alike.
        val printTotalGrosze = resolvePrintTotalGrosze(order, totalGrosze)
        var prepareRetry = retryPrepare
        val prepareOutcome = sendPrepare(token, item.restaurantId, orderIdNum, printTotalGrosze, prepareRetry)
        // A transport or HTTP failure ends the item without a second prepare.
        if (!prepareOutcome.ok) {
            val msg = formatRpcError(prepareOutcome)
            setProgress(index, total, "Błąd: $msg")
            errorReporter.report(
                category = "fiscal",
                severity = "warn",
                message = "SetOrderReceiptInfo failed: $msg",
                errorCode = "fiscal_set_receipt_failed",
                context = DriverErrorSanitizer.buildContext(
                    mapOf(
                        "orderId" to item.orderId,
                        "restaurantId" to item.restaurantId.toString(),
                        "httpStatus" to prepareOutcome.httpStatus.toString(),
                        "totalGrosze" to printTotalGrosze.toString(),
                        "retry" to prepareRetry.toString()
                    )
                )
            )
            return false
        }

        // A body with success false counts as a rejection. The state is fetched again, falling
        // back to the prefetched one. The second prepare flips the retry flag: a first call with
        // retry false is followed by one with retry true, and the reverse.
        if (isRpcSuccessFalse(prepareOutcome.body)) {
            val afterPrepare = receiptStateFetcher?.invoke(token, item) ?: prefetchedState
            if (afterPrepare?.alreadyPrinted == true && !item.forceReprint) {
                setProgress(
                    index,
                    total,
                    alreadyPrintedLabel(item.orderId, afterPrepare.receiptNumber)
                )
                return false
            }
            val secondTry = !prepareRetry
            setProgress(
                index,
                total,
                "Ponawiam prepare paragonu… (${item.orderId})"
            )
            val second = sendPrepare(token, item.restaurantId, orderIdNum, printTotalGrosze, secondTry)
            if (!second.ok) {
                val msg = formatRpcError(second)
                setProgress(index, total, "Błąd: $msg")
                return false
            }
            if (isRpcSuccessFalse(second.body)) {
                if (item.forceReprint) {
                    reportForceReprintRejected(item, printTotalGrosze, second)
                } else {
                    reportReprepareRejected(item, printTotalGrosze, prepareRetry, secondTry, second)
                }
                setProgress(
                    index,
                    total,
                    if (item.forceReprint) {
                        forceReprintRejectedLabel(item.orderId)
                    } else {
                        reprepareRejectedLabel(item.orderId)
                    }
                )
                return false
            }
            // Records the flag of the accepted call, so the accepted report shows which variant
            // RePOS took.
            prepareRetry = secondTry
        }
        reportPrepareAccepted(item, printTotalGrosze, prepareRetry)

        // Prepare has already been accepted here, so a cancel now must also reset it in RePOS.
        if (cancelRequested.get()) {
            setProgress(index, total, "Anulowano fiskalizację")
            recoverPrepareAfterPrintAbort(
                token = token,
                item = item,
                orderIdNum = orderIdNum,
                totalGrosze = printTotalGrosze,
                phase = "cancelled_before_print",
                cancelled = true
            )
            return false
        }
        val printLabel = "Drukuję na Posnet… ${item.orderId}"
        val printed = printOnPosnet(
            index = index,
            total = total,
            token = token,
            item = item,
            totalGrosze = printTotalGrosze,
            nonFiscal = false,
            progressLabel = printLabel,
            orderOverride = order
        )
        // printOnPosnet returns null only when no printer host is set; the phase then depends on
        // whether a cancel arrived meanwhile.
        if (printed == null) {
            val phase = if (!cancelRequested.get()) "print_failed" else "cancelled"
            recoverPrepareAfterPrintAbort(
                token = token,
                item = item,
                orderIdNum = orderIdNum,
                totalGrosze = printTotalGrosze,
                phase = phase,
                cancelled = cancelRequested.get()
            )
            return false
        }
        if (printed.cancelled) {
            val phase = printed.failedPhase ?: "cancelled"
            recoverPrepareAfterPrintAbort(
                token = token,
                item = item,
                orderIdNum = orderIdNum,
                totalGrosze = printTotalGrosze,
                phase = phase,
                cancelled = true,
                failedPhase = printed.failedPhase,
                posnetErrorCode = printed.errorCode?.toString()
            )
            return false
        }
        if (!printed.success) {
            val phase = printed.failedPhase ?: "print_failed"
            recoverPrepareAfterPrintAbort(
                token = token,
                item = item,
                orderIdNum = orderIdNum,
                totalGrosze = printTotalGrosze,
                phase = phase,
                cancelled = false,
                failedPhase = printed.failedPhase,
                posnetErrorCode = printed.errorCode?.toString(),
                rawResponse = printed.rawResponseSnippet
            )
            return false
        }
        // A number rejected by the validator is treated like a failed print and resets prepare,
        // even though the printer reported success.
        val receiptNumber = FiscalReceiptNumberValidator.parseValidFiscal(printed.receiptNumber)
        if (receiptNumber == null) {
            setProgress(index, total, "Błąd: Posnet nie zwrócił numeru paragonu")
            val phase = printed.failedPhase ?: "scnt"
            recoverPrepareAfterPrintAbort(
                token = token,
                item = item,
                orderIdNum = orderIdNum,
                totalGrosze = printTotalGrosze,
                phase = "missing_receipt_number",
                cancelled = false,
                failedPhase = phase
            )
            return false
        }
        // Called before finalize, so listeners learn of the paper receipt even when finalize later
        // fails.
        onReceiptCompleted?.invoke(item.orderId)

        setProgress(index, total, "Zapis numeru paragonu… ${item.orderId}")
        var finalizeOk = false
        var lastFinalizeError = ""
        // Up to FINALIZE_MAX_ATTEMPTS calls 400 ms apart, with no pause after the last one.
        // Success needs both an ok transport result and no success false in the body. A failed
        // finalize does not reset prepare, since a receipt already exists.
        for (finalizeAttempt in 0 until FINALIZE_MAX_ATTEMPTS) {
            val outcome = sendFinalize(
                token,
                item.restaurantId,
                orderIdNum,
                printTotalGrosze,
                receiptNumber
            )
            if (outcome.ok && !isRpcSuccessFalse(outcome.body)) {
                finalizeOk = true
                break
            }
            lastFinalizeError = formatRpcError(outcome)
            if (finalizeAttempt < FINALIZE_MAX_ATTEMPTS - 1) delay(FINALIZE_RETRY_DELAY_MS)
        }
        if (!finalizeOk) {
            setProgress(index, total, "Błąd finalize: $lastFinalizeError")
            errorReporter.report(
                category = "fiscal",
                severity = "warn",
                message = "SetOrderReceiptInfo finalize failed: $lastFinalizeError",
                errorCode = "fiscal_finalize_failed",
                context = DriverErrorSanitizer.buildContext(
                    mapOf(
                        "orderId" to item.orderId,
                        "receiptNumber" to receiptNumber,
                        "attempts" to "3",
                        "localPrinted" to "true"
                    )
                )
            )
            return false
        }
        reportFinalizeAccepted(item, printTotalGrosze, receiptNumber)
        setProgress(index, total, "Paragon wydrukowany ($receiptNumber)")

        awaitSecondaryReceiptConfirmation(token, item)
        return true
    }

    /** Kwota z treści paragonu Posnet; gdy jej brak — kwota przekazana z listy. */
    private fun resolvePrintTotalGrosze(order: JsonObject?, fallbackTotalGrosze: Long): Long {
        val receipt = runCatching { PosnetReceiptContent.build(order, fallbackTotalGrosze) }.getOrNull()
        return receipt?.totalGrosze?.takeIf { it > 0 } ?: fallbackTotalGrosze
    }

    /**
     * Prints a non-fiscal test receipt only: no prepare or finalize is sent to RePOS, and a
     * missing receipt tag is shown as "TEST".
     */
    private suspend fun runTestNonFiscalPipeline(
        index: Int,
        total: Int,
        token: String,
        item: Item,
        totalGrosze: Long
    ): Boolean {
        if (cancelRequested.get()) {
            setProgress(index, total, "Anulowano fiskalizację")
            return false
        }
        val printLabel = "Wydruk testowy (niefiskalny)… ${item.orderId}"
        val printed = printOnPosnet(
            index = index,
            total = total,
            token = token,
            item = item,
            totalGrosze = totalGrosze,
            nonFiscal = true,
            progressLabel = printLabel
        )
        if (printed == null || printed.cancelled || !printed.success) return false
        val tag = printed.receiptNumber?.trim().orEmpty()
        setProgress(
            index,
            total,
            "Wydruk testowy OK (${tag.ifEmpty { "TEST" }})"
        )
        delay(1200)
        return true
    }

    /**
     * Returns null only when no host is configured; otherwise it returns the printer result. Order
     * details passed in are reused, so the fiscal path does not fetch them twice. traceLogs is a
     * separate buffer from the progress logs, capped at TRACE_MAX_LINES. It is sent with every
     * outcome through reportFiscalTrace.
     */
    private suspend fun printOnPosnet(
        index: Int,
        total: Int,
        token: String,
        item: Item,
        totalGrosze: Long,
        nonFiscal: Boolean,
        progressLabel: String,
        orderOverride: JsonObject? = null
    ): PosnetFiscalPrintResult? {
        val host = posnetHostProvider?.invoke()?.trim().orEmpty()
        if (host.isEmpty()) {
            val msg = "Brak IP Posnet — ustaw drukarkę w Ustawieniach"
            setProgress(index, total, "Błąd: $msg")
            errorReporter.report(
                category = "fiscal",
                severity = "warn",
                message = msg,
                errorCode = "fiscal_posnet_ip_missing",
                context = DriverErrorSanitizer.buildContext(mapOf("orderId" to item.orderId))
            )
            return null
        }

        setProgress(index, total, progressLabel)
        val order = orderOverride ?: orderDetailsFetcher?.invoke(token, item)
        val traceLogs = mutableListOf<String>()
        appendTraceLine(traceLogs, "init", progressLabel)
        // Set just before the print call so that a cancelCurrent in between skips the separate
        // printer cancel.
        printSessionActive.set(true)
        val printed = try {
            withContext(ioDispatcher) {
                printResult(host, order, totalGrosze, nonFiscal, item, progressLabel, traceLogs, index, total)
            }
        } finally {
            printSessionActive.set(false)
        }
        // A cancel flag seen after the call marks the result cancelled even when the printer
        // returned success, so callers take the cancel path.
        if (printed.cancelled || cancelRequested.get()) {
            setProgress(index, total, "Anulowano fiskalizację")
            appendTraceLine(traceLogs, "cancelled", "Anulowano fiskalizację")
            val cancelledResult = printed.copy(cancelled = true)
            reportFiscalTrace(item, host, success = false, cancelledResult, nonFiscal, traceLogs)
            return cancelledResult
        }
        if (!printed.success) {
            val err = printed.error ?: "Druk Posnet nieudany"
            setProgress(index, total, "Błąd: $err")
            appendTraceLine(traceLogs, "error", err)
            errorReporter.report(
                category = "fiscal",
                severity = "warn",
                message = "Posnet print failed: $err",
                errorCode = "fiscal_posnet_print_failed",
                context = DriverErrorSanitizer.buildContext(
                    mapOf(
                        "orderId" to item.orderId,
                        "posnetHost" to host,
                        "nonFiscal" to nonFiscal.toString(),
                        "phase" to (printed.failedPhase ?: "unknown"),
                        "frameIndex" to (printed.frameIndex?.toString() ?: ""),
                        "frameCount" to (printed.frameCount?.toString() ?: ""),
                        "posnetErrorCode" to (printed.errorCode?.toString() ?: ""),
                        "rawResponse" to (printed.rawResponseSnippet ?: "")
                    )
                )
            )
            reportFiscalTrace(item, host, success = false, printed, nonFiscal, traceLogs)
            return printed
        }
        val receipt = printed.receiptNumber?.trim()
        appendTraceLine(traceLogs, "done", "Paragon OK ${receipt.orEmpty()}".trim())
        reportFiscalTrace(item, host, success = true, printed, nonFiscal, traceLogs)
        return printed
    }

    /**
     * Drukuje paragon zamówienia na Posnet (albo przez override), zapisując kolejne kroki
     * do trace i do postępu kolejki.
     */
    private suspend fun printResult(
        posnetHost: String,
        orderJson: JsonObject?,
        totalGrosze: Long,
        nonFiscal: Boolean,
        item: Item,
        progressLabel: String,
        traceLines: MutableList<String>,
        index: Int,
        total: Int,
    ): PosnetFiscalPrintResult {
        return posnetPrintOverride?.invoke(posnetHost, orderJson, totalGrosze)
            ?: posnetPrinter.printReceipt(
                posnetHost,
                orderJson,
                totalGrosze,
                { cancelRequested.get() },
                nonFiscal,
                { sent, max, status, label, currentAck ->
                    val step = when (status) {
                        "init" -> "init"
                        "scnt" -> "scnt"
                        "line" -> "line"
                        "close" -> "close"
                        "payment", "payment_fallback_cash" -> "payment"
                        else -> "init"
                    }
                    // For example status "line" with no label, sent 2 and max 5 gives "Drukuję
                    // pozycje (2/5)… 123".
                    val statusLabel = when (status) {
                        "payment" -> "Płatność na Posnet… ${item.orderId}"
                        "payment_fallback_cash" -> "Płatność ty0 (fallback)… ${item.orderId}"
                        "scnt" -> "Odczyt numeru paragonu… ${item.orderId}"
                        "line" -> if (label != null) {
                            "$label (${sent}/${max})… ${item.orderId}"
                        } else {
                            "Drukuję pozycje (${sent}/${max})… ${item.orderId}"
                        }
                        "close" -> "Zamykanie paragonu… ${item.orderId}"
                        else -> "$progressLabel [$status ${sent}/${max}]"
                    }
                    // The printer's acknowledgement, when present, goes only into the trace line,
                    // not into the on-screen label.
                    val traceMessage = if (currentAck.isNullOrBlank()) statusLabel else "$statusLabel | ack=$currentAck"
                    appendTraceLine(traceLines, step, traceMessage)
                    setProgress(
                        current = index,
                        total = total,
                        label = statusLabel,
                        stage = step,
                    )
                },
            )
    }

    /**
     * Each line is cut to TRACE_LINE_MAX_CHARS characters and the oldest lines are dropped beyond
     * TRACE_MAX_LINES.
     */
    private fun appendTraceLine(buffer: MutableList<String>, stage: String, label: String) {
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY).format(Date())
        buffer.add("$ts  [$stage] ${label.take(TRACE_LINE_MAX_CHARS)}")
        while (buffer.size > TRACE_MAX_LINES) buffer.removeAt(0)
    }

    /**
     * Reports one trace event per print attempt. A cancelled result is reported as not successful,
     * so it gets the fail signature and error code. Failure details are added only when not
     * successful, free text is passed through sanitizeMessage, and breadcrumbs are requested only
     * on failure.
     */
    private fun reportFiscalTrace(
        item: Item,
        host: String,
        success: Boolean,
        printed: PosnetFiscalPrintResult,
        nonFiscal: Boolean,
        traceLogs: List<String>
    ) {
        val receiptTag = printed.receiptNumber?.trim().orEmpty()
        val phase = printed.failedPhase?.trim().orEmpty().ifEmpty { "unknown" }
        val message = when {
            success && receiptTag.isNotEmpty() ->
                "Fiscal trace OK order=${item.orderId} receipt=$receiptTag"
            success -> "Fiscal trace OK order=${item.orderId}"
            printed.cancelled -> "Fiscal trace cancelled order=${item.orderId}"
            else -> "Fiscal trace FAIL order=${item.orderId} phase=$phase: ${printed.error ?: "unknown"}"
        }
        // For example a failed line print of order 123 gives "fiscal_trace:123:fail:line", and a
        // success without a number gives "fiscal_trace:123:ok:none".
        val sig = if (success) {
            "fiscal_trace:${item.orderId}:ok:${receiptTag.ifEmpty { "none" }}"
        } else {
            "fiscal_trace:${item.orderId}:fail:$phase"
        }
        errorReporter.report(
            category = CATEGORY_FISCAL_TRACE,
            severity = if (success) "info" else "warn",
            message = message,
            errorCode = if (success) ERROR_FISCAL_TRACE_OK else ERROR_FISCAL_TRACE_FAIL,
            context = buildJsonObject {
                put("orderId", item.orderId)
                put("posnetHost", host)
                put("success", success.toString())
                put("nonFiscal", nonFiscal.toString())
                put("cancelled", printed.cancelled.toString())
                if (receiptTag.isNotEmpty()) put("receiptNumber", receiptTag)
                if (!success) {
                    put("failedPhase", phase)
                    printed.frameIndex?.let { put("frameIndex", it.toString()) }
                    printed.frameCount?.let { put("frameCount", it.toString()) }
                    printed.errorCode?.let { put("posnetErrorCode", it.toString()) }
                    printed.rawResponseSnippet?.takeIf { it.isNotBlank() }?.let {
                        put("rawResponse", DriverErrorSanitizer.sanitizeMessage(it))
                    }
                    printed.error?.takeIf { it.isNotBlank() }?.let {
                        put("error", DriverErrorSanitizer.sanitizeMessage(it))
                    }
                }
                put(
                    "logs",
                    buildJsonArray {
                        traceLogs.forEach { add(JsonPrimitive(DriverErrorSanitizer.sanitizeMessage(it))) }
                    }
                )
            },
            signature = sig,
            includeBreadcrumbs = !success
        )
    }

    /**
     * Czeka na potwierdzenie wydruku drugiego paragonu.
     *
     * Waits up to 5 s for the order to be confirmed printed, either by onOrderReceiptPrinted or by
     * polling once a second for at most 3 tries; timeout is not an error, the step still succeeds.
     */
    private suspend fun awaitSecondaryReceiptConfirmation(token: String, item: Item) {
        // Three polls at 1 s cover about 3 s of the 5 s timeout; the rest of the wait can end only
        // through onOrderReceiptPrinted.
        val poller = receiptPrintedPoller ?: return
        val deferred = CompletableDeferred<Boolean>()
        receiptWaiter = deferred
        waitingOrderId = item.orderId
        val pollJob = scope.launch {
            repeat(SECONDARY_POLL_MAX) {
                // Checked before and after the delay so that a completed wait, a cancel or a new
                // waiter stops polling without another call.
                if (waitingOrderId != item.orderId) return@launch
                delay(SECONDARY_POLL_INTERVAL_MS)
                if (waitingOrderId != item.orderId) return@launch
                // A poller that throws counts as not printed for that try.
                if (runCatching { poller(token, item) }.getOrDefault(false)) {
                    onOrderReceiptPrinted(item.orderId)
                }
            }
        }
        // The outcome is not checked: confirmed, timed out or cancelled all continue the same way.
        withTimeoutOrNull(SECONDARY_CONFIRM_TIMEOUT_MS) { deferred.await() }
        pollJob.cancel()
        // Cleared so that later onOrderReceiptPrinted calls for this order are ignored.
        waitingOrderId = null
        receiptWaiter = null
    }

    /**
     * Prepare and finalize use the same RPC and differ only in the payload built; the call runs on
     * the IO dispatcher.
     */
    private suspend fun sendPrepare(
        token: String,
        restaurantId: Long,
        orderId: Long,
        totalGrosze: Long,
        retry: Boolean
    ): ReposApiClient.RpcResult {
        val args = FiscalReceiptPayload.setOrderReceiptInfo(
            restaurantId = restaurantId,
            orderId = orderId,
            totalGrosze = totalGrosze,
            retry = retry
        )
        return withContext(ioDispatcher) {
            api.setOrderReceiptInfo(token, args)
        }
    }

    private suspend fun sendFinalize(
        token: String,
        restaurantId: Long,
        orderId: Long,
        totalGrosze: Long,
        receiptNumber: String
    ): ReposApiClient.RpcResult {
        val args = FiscalReceiptPayload.setOrderReceiptInfoFinalize(
            restaurantId = restaurantId,
            orderId = orderId,
            totalGrosze = totalGrosze,
            receiptNumber = receiptNumber
        )
        return withContext(ioDispatcher) {
            api.setOrderReceiptInfo(token, args)
        }
    }

    /**
     * Order "123" with receipt "7" gives "(123 nr 7)"; with no number, "(123)".
     */
    private fun alreadyPrintedLabel(orderId: String, receiptNumber: String?): String {
        val tag = receiptNumber?.let { " nr $it" } ?: ""
        return "Paragon już wydrukowany ($orderId$tag)"
    }

    /**
     * This label does not start with "Błąd", so the worker adds no extra pause after it;
     * inferStage maps it to prepare because it contains "prepare".
     */
    private fun reprepareRejectedLabel(orderId: String): String =
        "Nie udało się ponowić prepare — sprawdź stan zamówienia w RePOS — $orderId"

    private fun forceReprintRejectedLabel(orderId: String): String =
        "RePOS blokuje ponowny druk — sprawdź numer paragonu w zamówieniu — $orderId"

    /** Anulowanie/błąd Posnet po prepare — ponowny prepare z flagą retry. */
    private suspend fun recoverPrepareAfterPrintAbort(
        token: String,
        item: Item,
        orderIdNum: Long,
        totalGrosze: Long,
        phase: String,
        cancelled: Boolean,
        failedPhase: String? = null,
        posnetErrorCode: String? = null,
        rawResponse: String? = null
    ) {
        onReceiptAborted?.invoke(item.orderId)
        val shown = _progress.value
        setProgress(
            _progress.value?.current ?: 0,
            _progress.value?.total ?: 0,
            "Resetuję prepare… ${item.orderId}"
        )
        // Exceptions are swallowed; a null result is reported as reprepareOk false.
        val retryPrepare = runCatching {
            sendPrepare(token, item.restaurantId, orderIdNum, totalGrosze, retry = true)
        }.getOrNull()
        errorReporter.report(
            category = "fiscal",
            severity = "info",
            message = "Fiscal print aborted — re-prepare for ${item.orderId}",
            errorCode = "fiscal_print_aborted_reprepare",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "orderId" to item.orderId,
                    "phase" to phase,
                    "cancelled" to cancelled.toString(),
                    "failedPhase" to (failedPhase ?: ""),
                    "posnetErrorCode" to (posnetErrorCode ?: ""),
                    "rawResponse" to (rawResponse ?: ""),
                    "reprepareOk" to (retryPrepare?.ok == true && !isRpcSuccessFalse(retryPrepare.body))
                        .toString()
                )
            ),
            includeBreadcrumbs = true
        )
        // The error or cancel label from before the reset is shown again, so it stays on screen.
        shown?.let { setProgress(it.current, it.total, it.label, it.stage) }
    }

    private fun reportForceReprintRejected(
        item: Item,
        totalGrosze: Long,
        res: ReposApiClient.RpcResult
    ) {
        // The result snippet is the first 500 characters of the body's JSON text.
        errorReporter.report(
            category = "fiscal",
            severity = "warn",
            message = "Force reprint rejected by RePOS for ${item.orderId}",
            errorCode = "fiscal_force_reprint_rejected",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "orderId" to item.orderId,
                    "totalGrosze" to totalGrosze.toString(),
                    "httpStatus" to res.httpStatus.toString(),
                    "resultSnippet" to (res.body?.toString()?.take(500) ?: "")
                )
            )
        )
    }

    private fun reportReprepareRejected(
        item: Item,
        totalGrosze: Long,
        firstRetry: Boolean,
        secondRetry: Boolean,
        res: ReposApiClient.RpcResult
    ) {
        errorReporter.report(
            category = "fiscal",
            severity = "warn",
            message = "SetOrderReceiptInfo re-prepare rejected for ${item.orderId}",
            errorCode = "fiscal_reprepare_rejected",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "orderId" to item.orderId,
                    "totalGrosze" to totalGrosze.toString(),
                    "retryFirst" to firstRetry.toString(),
                    "retrySecond" to secondRetry.toString(),
                    "rpcSuccess" to "false",
                    "resultSnippet" to (res.body?.toString()?.take(500) ?: "")
                )
            )
        )
    }

    /**
     * The signature combines order, amount and retry flag, so two prepares of one order with
     * different flags or amounts get different signatures.
     */
    private fun reportPrepareAccepted(item: Item, totalGrosze: Long, retry: Boolean) {
        errorReporter.report(
            category = "fiscal",
            severity = "info",
            message = "SetOrderReceiptInfo prepare accepted for ${item.orderId}",
            errorCode = "fiscal_prepare_sent",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "orderId" to item.orderId,
                    "restaurantId" to item.restaurantId.toString(),
                    "totalGrosze" to totalGrosze.toString(),
                    "printerType" to "POSNET",
                    "receiptType" to "Paper",
                    "payloadShape" to "full_prepare",
                    "retry" to retry.toString()
                )
            ),
            signature = "fiscal_prepare_sent:${item.orderId}:$totalGrosze:$retry",
            includeBreadcrumbs = true
        )
    }

    private fun reportFinalizeAccepted(item: Item, totalGrosze: Long, receiptNumber: String) {
        errorReporter.report(
            category = "fiscal",
            severity = "info",
            message = "Fiscal receipt completed for ${item.orderId} nr $receiptNumber",
            errorCode = "fiscal_receipt_completed",
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "orderId" to item.orderId,
                    "totalGrosze" to totalGrosze.toString(),
                    "receiptNumber" to receiptNumber
                )
            ),
            signature = "fiscal_receipt_completed:${item.orderId}:$receiptNumber",
            includeBreadcrumbs = true
        )
    }

    /**
     * Reads "success" from the "result" object when present, else from the top level. Only a value
     * equal to "false" in any case counts. So {"result":{"success":false}} and {"success":"FALSE"}
     * give true, while a missing field, a non-object body or null give false and are treated as
     * accepted.
     */
    private fun isRpcSuccessFalse(body: JsonElement?): Boolean {
        val obj = body as? JsonObject ?: return false
        val res = obj["result"] as? JsonObject ?: obj
        val success = res["success"] as? JsonPrimitive
        return success?.contentOrNull.equals("false", ignoreCase = true)
    }

    /**
     * A non-blank error text wins; otherwise status -1 is reported as a network failure and, for
     * example, status 500 becomes "kod HTTP 500".
     */
    private fun formatRpcError(res: ReposApiClient.RpcResult): String =
        res.error?.takeIf { it.isNotBlank() }
            ?: if (res.httpStatus == -1) "Brak połączenia z RePOS (sieć)" else "kod HTTP ${res.httpStatus}"

    /**
     * The trace category and both trace error codes are public, while the other limits stay
     * private.
     */
    companion object {
        const val CATEGORY_FISCAL_TRACE = "fiscal_trace"
        const val ERROR_FISCAL_TRACE_OK = "fiscal_trace_ok"
        const val ERROR_FISCAL_TRACE_FAIL = "fiscal_trace_fail"

        /**
         * Bounds the finalize loop; with 400 ms between tries, three attempts wait 800 ms in
         * total.
         */
        private const val FINALIZE_MAX_ATTEMPTS = 3
        private const val FINALIZE_RETRY_DELAY_MS = 400L
        private const val SECONDARY_CONFIRM_TIMEOUT_MS = 5_000L
        private const val SECONDARY_POLL_INTERVAL_MS = 1_000L
        private const val SECONDARY_POLL_MAX = 3
        /**
         * Limits the per-print trace sent with reports, separate from the 400-line log kept in
         * progress.
         */
        private const val TRACE_MAX_LINES = 80
        private const val TRACE_LINE_MAX_CHARS = 200
    }
}
