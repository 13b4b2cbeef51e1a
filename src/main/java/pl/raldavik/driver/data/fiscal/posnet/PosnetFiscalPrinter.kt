/*
 * Prints a receipt on a Posnet fiscal printer over one session. printReceipt builds protocol
 * frames with the fiscal or non-fiscal builder, opens a session through the transport, and
 * printFramesOnSession sends the frames in order, checking each reply with responseError. While a
 * fiscal transaction is open (after trinit, until trend succeeds), a cancellation or failure sends
 * prncancel on the same session. A rejected non-cash payment is tried once more as cash. A fiscal
 * receipt succeeds only with a valid number from the scnt reply. Builder argument errors and
 * connection errors are returned as a PosnetFiscalPrintResult instead of being thrown.
 */
package pl.raldavik.driver.data.fiscal.posnet

import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.data.fiscal.FiscalAddPrinterPayload.DEFAULT_POSNET_PORT
import pl.raldavik.driver.util.FiscalReceiptNumberValidator

/**
 * Transport and port are fixed for each instance. The defaults are PosnetSocket and
 * DEFAULT_POSNET_PORT, and another PosnetTransport can be passed in place of the socket.
 */
class PosnetFiscalPrinter(
    private val transport: PosnetTransport = PosnetSocket(),
    private val port: Int = DEFAULT_POSNET_PORT,
) {
    /**
     * A blank host fails before any connection is made. An exception that escapes the session
     * becomes a failure whose error is the exception message, or a generic connection message when
     * that message is blank. shouldCancel is polled before each frame, and onProgress is called
     * after each frame has been handled, plus once more for a cash fallback.
     */
    suspend fun printReceipt(
        host: String,
        order: JsonObject?,
        fallbackTotalGrosze: Long,
        shouldCancel: () -> Boolean = { false },
        nonFiscal: Boolean = false,
        onProgress: (
            currentFrame: Int,
            totalFrames: Int,
            phase: String,
            detail: String?,
            responseSnippet: String?,
        ) -> Unit = { _, _, _, _, _ -> },
    ): PosnetFiscalPrintResult {
        val trimmedHost = host.trim()
        if (trimmedHost.isEmpty()) {
            return PosnetFiscalPrintResult(false, error = "Brak adresu IP Posnet")
        }
        // Only IllegalArgumentException from the builders is turned into a result; any other
        // exception thrown while building propagates to the caller.
        val frames =
            try {
                if (nonFiscal) {
                    PosnetNonFiscalReceiptBuilder.buildFrames(order, fallbackTotalGrosze)
                } else {
                    PosnetReceiptBuilder.buildFrames(order, fallbackTotalGrosze)
                }
            } catch (exc: IllegalArgumentException) {
                return PosnetFiscalPrintResult(false, error = exc.message)
            }

        return try {
            transport.executeSession(trimmedHost, port) { session ->
                printFramesOnSession(session, frames, nonFiscal, shouldCancel, onProgress)
            }
        } catch (exc: Exception) {
            PosnetFiscalPrintResult(
                false,
                error = exc.message?.takeIf { it.isNotBlank() } ?: "Błąd połączenia z Posnet",
            )
        }
    }

    /** Wysyła niestandardowe ramki w jednej sesji (testy Posnet). */
    internal suspend fun printCustomFramesForTest(
        host: String,
        frames: List<String>,
        shouldCancel: () -> Boolean = { false },
    ): PosnetFiscalPrintResult =
        transport.executeSession(host.trim(), port) { session ->
            printFramesOnSession(
                session = session,
                frames = frames,
                nonFiscal = false,
                shouldCancel = shouldCancel,
                onProgress = { _, _, _, _, _ -> },
            )
        }

    /**
     * Sends the frames strictly in list order and stops at the first failure. receiptStarted marks
     * an open fiscal transaction, lastScntResponse keeps the reply used for the receipt number,
     * and cashFallbackApplied allows at most one cash substitution per receipt. In non-fiscal mode
     * none of these are set, so no prncancel is ever sent.
     */
    private suspend fun printFramesOnSession(
        session: PosnetSession,
        frames: List<String>,
        nonFiscal: Boolean,
        shouldCancel: () -> Boolean,
        onProgress: (
            Int,
            Int,
            String,
            String?,
            String?,
        ) -> Unit,
    ): PosnetFiscalPrintResult {
        var lastScntResponse: PosnetProtocol.ParsedFrame? = null
        var receiptStarted = false
        var cashFallbackApplied = false
        val totalFrames = frames.size

        frames.forEachIndexed { index, frame ->
            val phase = progressPhase(frame)
            val frameNumber = index + 1
            // Cancellation is only checked between frames, so a frame already sent is waited for.
            // If shouldCancel turns true before trinit, or after trend has succeeded,
            // receiptStarted is false and no prncancel is sent.
            if (shouldCancel()) {
                if (receiptStarted) {
                    cancelOnSession(session)
                }
                return PosnetFiscalPrintResult(
                    false,
                    error = "Anulowano",
                    cancelled = true,
                    failedPhase = phase,
                    frameIndex = frameNumber,
                    frameCount = totalFrames,
                )
            }
            val detail = frameDetail(frame, phase)
            var raw = ""
            var parsed: PosnetProtocol.ParsedFrame? = null
            var err: String? = null
            // Payment, trend and scnt frames count as closing frames. They get two attempts, and
            // on fiscal receipts the longer post-lines read timeout; non-fiscal closing frames
            // keep the default timeout.
            val isClosingFrame =
                frame.contains("trpayment") || frame.contains("trend") || phase == "scnt"
            val frameTimeout = if (!nonFiscal && isClosingFrame) PosnetSocket.POST_LINES_READ_TIMEOUT_MS else PosnetSocket.DEFAULT_READ_TIMEOUT_MS
            val maxAttempts = if (isClosingFrame) 2 else 1
            // Each attempt resends the same frame. A send exception on the first of two attempts,
            // or a reply error that isRetriablePosnetError accepts, moves on to the next attempt.
            // After the loop, raw, parsed and err hold the values from the last attempt.
            for (attempt in 1..maxAttempts) {
                raw =
                    try {
                        session.sendFrame(frame, frameTimeout)
                    } catch (exc: Exception) {
                        if (attempt < maxAttempts) {
                            continue
                        }
                        if (receiptStarted) {
                            cancelOnSession(session)
                        }
                        onProgress(frameNumber, totalFrames, phase, detail, null)
                        return PosnetFiscalPrintResult(
                            false,
                            error =
                                exc.message?.takeIf { it.isNotBlank() } ?: "Błąd połączenia z Posnet",
                            failedPhase = phase,
                            frameIndex = frameNumber,
                            frameCount = totalFrames,
                        )
                    }
                parsed = PosnetProtocol.parseFrame(raw)
                err = responseError(parsed)
                if (err != null && attempt < maxAttempts && isRetriablePosnetError(err)) {
                    continue
                }
                break
            }
            // Reported after all attempts, with a snippet of the final reply, whether that reply
            // succeeded or failed.
            onProgress(frameNumber, totalFrames, phase, detail, buildResponseSnippet(parsed, raw, err))

            // Stored before the error check; an erroneous scnt reply is never read, because the
            // error path below returns first.
            if (!nonFiscal && phase == "scnt") {
                lastScntResponse = parsed
            }
            // Set as soon as trinit has been sent, even if its reply is an error, so a rejected
            // trinit is still followed by prncancel below.
            if (!nonFiscal && frame.contains("trinit")) {
                receiptStarted = true
            }
            if (err != null) {
                // On a fiscal receipt, the first failed non-cash trpayment is resent once as cash
                // for the same wa amount. For example, a rejected payment frame carrying wa2599 is
                // replaced by a cash payment frame carrying wa2599. If the cash frame succeeds,
                // the loop goes on to the next frame. If sending it throws or its reply has an
                // error, the open transaction is cancelled and the receipt fails in the payment
                // phase.
                if (
                    !nonFiscal &&
                        !cashFallbackApplied &&
                        frame.contains("trpayment") &&
                        isNonCashPaymentFrame(frame)
                ) {
                    val cashFrame = rebuildPaymentAsCash(frame)
                    if (cashFrame != null) {
                        val fallbackRaw =
                            try {
                                session.sendFrame(cashFrame, PosnetSocket.POST_LINES_READ_TIMEOUT_MS)
                            } catch (exc: Exception) {
                                if (receiptStarted) {
                                    cancelOnSession(session)
                                }
                                onProgress(
                                    frameNumber,
                                    totalFrames,
                                    "payment_fallback_cash",
                                    null,
                                    null,
                                )
                                // Uses the snippet and error code of the original non-cash reply,
                                // since the cash frame produced no reply.
                                return PosnetFiscalPrintResult(
                                    false,
                                    error =
                                        exc.message
                                            ?.takeIf { it.isNotBlank() }
                                            ?: "Błąd połączenia z Posnet (fallback ty0)",
                                    failedPhase = "payment",
                                    frameIndex = frameNumber,
                                    frameCount = totalFrames,
                                    rawResponseSnippet = snippet(raw),
                                    errorCode = parsed?.errorCode,
                                )
                            }
                        val fallbackParsed = PosnetProtocol.parseFrame(fallbackRaw)
                        val fallbackErr = responseError(fallbackParsed)
                        onProgress(
                            frameNumber,
                            totalFrames,
                            "payment_fallback_cash",
                            null,
                            buildResponseSnippet(fallbackParsed, fallbackRaw, fallbackErr),
                        )
                        if (fallbackErr != null) {
                            if (receiptStarted) {
                                cancelOnSession(session)
                            }
                            return failResult(
                                error = fallbackErr,
                                phase = "payment",
                                frameIndex = frameNumber,
                                frameCount = totalFrames,
                                raw = fallbackRaw,
                                parsed = fallbackParsed,
                            )
                        }
                        cashFallbackApplied = true
                        return@forEachIndexed
                    }
                    // Reached when the payment frame has no wa amount to copy, so the original
                    // payment error is reported.
                    if (receiptStarted) {
                        cancelOnSession(session)
                    }
                    return failResult(
                        error = err,
                        phase = phase,
                        frameIndex = frameNumber,
                        frameCount = totalFrames,
                        raw = raw,
                        parsed = parsed,
                    )
                }
                // A failed scnt comes after trend has already cleared receiptStarted, so there is
                // no open transaction left to cancel; the check on the scnt phase keeps prncancel
                // from being sent in that case (trdiscntbill holds "scnt" too, and is cancelled).
                if (receiptStarted && phase != "scnt") {
                    cancelOnSession(session)
                }
                return failResult(
                    error = err,
                    phase = phase,
                    frameIndex = frameNumber,
                    frameCount = totalFrames,
                    raw = raw,
                    parsed = parsed,
                )
            }
            // Cleared only after trend succeeds. A failing trend therefore still gets prncancel,
            // while later frames such as scnt no longer do.
            if (!nonFiscal && frame.contains("trend")) {
                receiptStarted = false
            }
        }

        // Non-fiscal printouts never record an scnt reply, so success reports the builder's fixed
        // TEST_RECEIPT_NUMBER.
        if (nonFiscal) {
            return PosnetFiscalPrintResult(true, receiptNumber = PosnetNonFiscalReceiptBuilder.TEST_RECEIPT_NUMBER)
        }

        // Every frame was accepted, but the receipt counts as printed only if the bn field of the
        // last scnt reply passes validation. Otherwise the failure is attributed to scnt at the
        // last frame index.
        val receiptNumber = extractReceiptNumber(lastScntResponse)
        return if (receiptNumber != null) {
            PosnetFiscalPrintResult(true, receiptNumber = receiptNumber)
        } else {
            PosnetFiscalPrintResult(
                false,
                error = "Posnet nie zwrócił numeru paragonu",
                failedPhase = "scnt",
                frameIndex = frames.size,
                frameCount = frames.size,
            )
        }
    }

    /**
     * Sends prncancel up to retries times, and at least once even for zero or negative values,
     * swallowing send exceptions. Returns true on the first reply that responseError accepts, and
     * false if none is accepted. The callers in this class report the original failure whatever
     * this returns.
     */
    private suspend fun cancelOnSession(
        session: PosnetSession,
        retries: Int = 2,
    ): Boolean {
        val frame = PosnetProtocol.encodeFrame("prncancel")
        repeat(retries.coerceAtLeast(1)) {
            val raw = runCatching { session.sendFrame(frame, PosnetSocket.DEFAULT_READ_TIMEOUT_MS) }.getOrNull()
            if (raw != null && responseError(PosnetProtocol.parseFrame(raw)) == null) {
                return true
            }
        }
        return false
    }

    /**
     * Sends a single prncancel through transport.sendFrame, outside any receipt session and
     * without retries. Every result has cancelled set, and success only tells whether the printer
     * accepted the cancel.
     */
    suspend fun cancelTransaction(host: String): PosnetFiscalPrintResult {
        val trimmedHost = host.trim()
        if (trimmedHost.isEmpty()) {
            return PosnetFiscalPrintResult(false, error = "Brak adresu IP Posnet", cancelled = true)
        }
        val frame = PosnetProtocol.encodeFrame("prncancel")
        return try {
            val raw = transport.sendFrame(trimmedHost, frame, port)
            val err = responseError(PosnetProtocol.parseFrame(raw))
            if (err != null) {
                PosnetFiscalPrintResult(false, error = err, cancelled = true)
            } else {
                PosnetFiscalPrintResult(true, cancelled = true)
            }
        } catch (exc: Exception) {
            PosnetFiscalPrintResult(
                false,
                error = exc.message?.takeIf { it.isNotBlank() } ?: "Błąd prncancel",
                cancelled = true,
            )
        }
    }

    /**
     * Builds the shared failure result, with a 120-character cleaned snippet of the raw reply and
     * the parsed error code when there is one.
     */
    private fun failResult(
        error: String,
        phase: String,
        frameIndex: Int,
        frameCount: Int,
        raw: String,
        parsed: PosnetProtocol.ParsedFrame?,
    ) = PosnetFiscalPrintResult(
        success = false,
        error = error,
        failedPhase = phase,
        frameIndex = frameIndex,
        frameCount = frameCount,
        rawResponseSnippet = snippet(raw),
        errorCode = parsed?.errorCode,
    )

    /**
     * A payment frame counts as cash only if it contains the PAYMENT_CASH text somewhere; any
     * other trpayment frame is treated as non-cash.
     */
    private fun isNonCashPaymentFrame(frame: String): Boolean =
        frame.contains("trpayment") && !frame.contains(PosnetReceiptContent.PAYMENT_CASH)

    /**
     * Takes the first wa followed by digits and builds a new trpayment frame with only the cash
     * type and that amount. Returns null when no such amount exists, which makes the caller fail
     * with the original error.
     */
    internal fun rebuildPaymentAsCash(paymentFrame: String): String? {
        val wa = Regex("wa(\\d+)").find(paymentFrame)?.groupValues?.get(1) ?: return null
        return PosnetProtocol.encodeFrame("trpayment", PosnetReceiptContent.PAYMENT_CASH, "wa$wa")
    }

    /**
     * The first match wins, so the order matters: trdiscntbill contains the letters scnt and must
     * be tested before scnt. The phase feeds progress reports, timeouts and the cancel decision in
     * printFramesOnSession.
     */
    private fun progressPhase(frame: String): String =
        when {
            frame.contains("trinit") -> "init"
            frame.contains("trline") -> "line"
            frame.contains("trnipset") -> "nip"
            frame.contains("trdiscntbill") -> "discount"
            frame.contains("trpayment") -> "payment"
            frame.contains("trend") -> "close"
            frame.contains("scnt") -> "scnt"
            frame.contains("formstart") || frame.contains("formline") -> "form"
            frame.contains("formend") -> "form_end"
            else -> "frame"
        }

    /**
     * Only line, discount and nip frames get a readable detail, and each field appears only when
     * its regex finds it. For example, a trline frame with naKawa, vt0 and wa1200 gives "trline
     * name=Kawa vat=vt0 wa=1200".
     */
    private fun frameDetail(
        frame: String,
        phase: String,
    ): String? =
        when (phase) {
            "line" -> {
                val na = FIELD_NA.find(frame)?.groupValues?.getOrNull(1)
                val vt = FIELD_VT.find(frame)?.groupValues?.getOrNull(1)?.let { "vt$it" }
                val wa = FIELD_WA.find(frame)?.groupValues?.getOrNull(1)
                buildString {
                    append("trline")
                    if (na != null) append(" name=").append(na)
                    if (vt != null) append(" vat=").append(vt)
                    if (wa != null) append(" wa=").append(wa)
                }
            }
            "discount" -> {
                val rw = FIELD_RW.find(frame)?.groupValues?.getOrNull(1)
                val na = FIELD_NA.find(frame)?.groupValues?.getOrNull(1)
                buildString {
                    append("trdiscntbill")
                    if (rw != null) append(" rw=").append(rw)
                    if (na != null) append(" na=").append(na)
                }
            }
            "nip" -> FIELD_NI.find(frame)?.groupValues?.getOrNull(1)?.let { "trnipset ni=$it" } ?: "trnipset"
            else -> null
        }

    /**
     * Matches substrings case-insensitively. Of the messages responseError produces, the
     * invalid-CRC and empty-response ones match and are retried on closing frames; ERR frames and
     * device codes such as 42 are not retried.
     */
    private fun isRetriablePosnetError(error: String): Boolean {
        val lower = error.lowercase()
        return lower.contains("crc") ||
            lower.contains("timeout") ||
            lower.contains("pusta odpowiedź") ||
            lower.contains("connection") ||
            lower.contains("połączenia")
    }

    /**
     * Joins ERR, ec=code, fail=text and an 80-character cleaned snippet with spaces. For example,
     * an ERR reply with code 5 gives "ERR ec=5 fail=Posnet ERR 5" followed by the snippet. A reply
     * with no error code and no error gives only the snippet.
     */
    private fun buildResponseSnippet(
        parsed: PosnetProtocol.ParsedFrame?,
        raw: String,
        error: String?,
    ): String {
        val parts = mutableListOf<String>()
        if (parsed?.isErrFrame == true) {
            parts.add("ERR")
        }
        parsed?.errorCode?.let { parts.add("ec=$it") }
        error?.let { parts.add("fail=$it") }
        parts.add(snippet(raw, 80))
        return parts.joinToString(" ")
    }

    /**
     * Checks in a fixed order and returns the first problem found: a missing frame, a bad CRC, a
     * protocol ERR frame, a non-zero error code (42 gets an explanatory text), then a raw reply
     * containing STX followed by a question mark. Returns null for an accepted reply, and an error
     * code of 0 counts as accepted.
     */
    private fun responseError(frame: PosnetProtocol.ParsedFrame?): String? {
        if (frame == null) {
            return "Pusta odpowiedź Posnet"
        }
        if (!frame.crcValid) {
            return "Posnet: nieprawidłowy CRC odpowiedzi"
        }
        if (frame.isErrFrame) {
            val code = frame.errorCode
            return if (code != null) {
                "Posnet ERR $code"
            } else {
                "Posnet ERR (ramka błędu protokołu)"
            }
        }
        frame.errorCode?.takeIf { it != 0 }?.let { code ->
            return if (code == 42) {
                "Posnet błąd 42 (transakcja/stan urządzenia — ponów lub sprawdź pokrywę/papier)"
            } else {
                "Posnet błąd $code"
            }
        }
        if (frame.raw.contains("\u0002?")) {
            return "Posnet odrzucił komendę ${frame.command ?: "?"}"
        }
        return null
    }

    /**
     * Returns the bn field of the stored scnt reply only if FiscalReceiptNumberValidator accepts
     * it; null makes the fiscal receipt fail.
     */
    private fun extractReceiptNumber(scntFrame: PosnetProtocol.ParsedFrame?): String? {
        val raw = PosnetProtocol.fieldValue(scntFrame, "bn")
        return FiscalReceiptNumberValidator.parseValidFiscal(raw)
    }

    /**
     * Puts raw replies on one readable line: STX and ETX become vertical bars and tabs become
     * spaces, before the text is cut to max characters.
     */
    private fun snippet(
        raw: String,
        max: Int = 120,
    ): String =
        raw
            .replace(PosnetProtocol.STX, '|')
            .replace(PosnetProtocol.ETX, '|')
            .replace('\t', ' ')
            .take(max)

    /**
     * Patterns used only for progress details. The text fields stop at a tab, STX, ETX or #, and
     * the numeric fields take the digits after their prefix.
     */
    companion object {
        private val FIELD_NA = Regex("na([^\\t\\u0002\\u0003#]+)")
        private val FIELD_VT = Regex("vt(\\d+)")
        private val FIELD_WA = Regex("wa(\\d+)")
        private val FIELD_NI = Regex("ni([^\\t\\u0002\\u0003#]+)")
        private val FIELD_RW = Regex("rw(\\d+)")
    }
}
