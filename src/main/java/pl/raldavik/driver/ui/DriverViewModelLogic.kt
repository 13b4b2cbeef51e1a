/*
 * Stateless helpers for the driver screen's view model, turning RePOS RPC results and session
 * snapshots into IDs, flags, Polish user messages and UI decisions. The caller makes every network
 * call and passes the resulting ReposApiClient.RpcResult values in, so each function is a pure
 * mapping that is easy to test. Fiscal printer setup takes two passes through
 * resolveOrRegisterFiscalPrinter. The first pass gets only the printer list; if its message is
 * recognised by shouldRegisterFiscalPrinter, the caller sends AddPrinterRequest, can refresh the
 * list, and calls again with those results. QR scans go through enrichScannedOrder, are re-run by
 * rematchScannedOrders when the session changes, and feed the trip-creation helpers.
 */
package pl.raldavik.driver.ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.data.repos.ReposRpcResult

object DriverViewModelLogic {

    /**
     * Checks six places in a fixed order (top-level accountId, staffInfo.accountId, account.id,
     * restaurantAccountId, contents.accountId, contents.staffInfo.accountId) and returns the first
     * positive value. For example, {"result":{"accountId":0,"account":{"id":42}}} skips the zero
     * and returns 42. All candidates are built before filtering, because sequenceOf takes
     * already-evaluated arguments.
     */
    fun extractAccountId(body: JsonElement?): Long? {
        val obj = rpcResultObject(body) ?: return null
        return sequenceOf(
            longField(obj, "accountId"),
            obj["staffInfo"]?.jsonObject?.let { longField(it, "accountId") },
            obj["account"]?.jsonObject?.let { longField(it, "id") },
            longField(obj, "restaurantAccountId"),
            (obj["contents"] as? JsonObject)?.let { longField(it, "accountId") },
            (obj["contents"] as? JsonObject)?.get("staffInfo")?.jsonObject?.let { longField(it, "accountId") },
        ).filterNotNull().firstOrNull { it > 0L }
    }

    /** Terminal RePOS z zalogowanego pracownika. */
    fun extractTerminalId(body: JsonElement?): Long? {
        // Uses the same first-positive-wins search as extractAccountId. Top-level terminalId and
        // operatedByTerminalId come before the nested staffInfo, terminal and contents forms.
        val obj = rpcResultObject(body) ?: return null
        return sequenceOf(
            longField(obj, "terminalId"),
            longField(obj, "operatedByTerminalId"),
            obj["staffInfo"]?.jsonObject?.let { longField(it, "terminalId") },
            obj["terminal"]?.jsonObject?.let { longField(it, "id") },
            obj["terminal"]?.jsonObject?.let { longField(it, "terminalId") },
            (obj["contents"] as? JsonObject)?.let { longField(it, "terminalId") },
            (obj["contents"] as? JsonObject)?.let { longField(it, "operatedByTerminalId") },
            (obj["contents"] as? JsonObject)?.get("staffInfo")?.jsonObject?.let { longField(it, "terminalId") },
        ).filterNotNull().firstOrNull { it > 0L }
    }

    /** Kandydaci na accountId do GetPrintersForAccount — konto z zamówień przed kontem pracownika. */
    fun fiscalAccountIdCandidates(staffAccountId: Long, trips: List<TripUi>): List<Long> {
        // The linked set keeps insertion order and drops duplicates, so order accounts come first
        // and the staff account comes last. Trip accountIds [7, null, 7, 3] with staff 5 give [7,
        // 3, 5]; with staff 7 they give [7, 3].
        val ids = linkedSetOf<Long>()
        trips.mapNotNull { it.accountId }.filter { it > 0L }.forEach { ids += it }
        if (staffAccountId > 0L) ids += staffAccountId
        return ids.toList()
    }

    /**
     * The checks run in order: transport failure, then an RPC tag saying Failure, then an empty
     * fiscal list, then picking a printer. Only the last two results carry the printer list, so
     * the UI can still show what was found when no printer was chosen.
     */
    fun resolveFiscalPrinter(res: ReposApiClient.RpcResult, accountId: Long): FiscalPrinterResolveResult {
        if (!res.ok) {
            return FiscalPrinterResolveResult(
                null,
                res.error ?: "GetPrintersForAccount nieudane (HTTP ${res.httpStatus})",
                accountId,
            )
        }
        // The tag test is a case-insensitive substring match, so any tag name containing "failure"
        // stops the flow here, even if the HTTP call succeeded.
        rpcResultTag(res.body)?.let { tag ->
            if (tag.contains("Failure", ignoreCase = true)) {
                return FiscalPrinterResolveResult(
                    null,
                    "GetPrintersForAccount: $tag (konto $accountId)",
                    accountId,
                )
            }
        }
        val printers = FiscalPrinterMapper.fiscalOnly(extractPrinterList(res.body, accountId))
        if (printers.isEmpty()) {
            return FiscalPrinterResolveResult(
                null,
                "Brak drukarki fiskalnej Posnet na koncie RePOS $accountId — dodaj drukarkę sieciową (IP) poniżej",
                accountId,
            )
        }
        // pickFiscalPrinter is called without a preferred IP or manual ID, so the choice rests on
        // FiscalPrinterMapper.singleFiscalPrinter alone.
        val fiscal = pickFiscalPrinter(printers)
        // A picked printer with a non-positive id counts as unresolved and falls through to the
        // "not recognised" message.
        if (fiscal != null && fiscal.id > 0L) {
            return FiscalPrinterResolveResult(fiscal, null, accountId, printers)
        }
        return FiscalPrinterResolveResult(
            null,
            "Nie rozpoznano drukarki fiskalnej wśród ${printers.size} drukarek (konto $accountId)",
            accountId,
            printers,
        )
    }

    /**
     * Looks at printersEnabled at the top level, then under staffInfo, then under contents, and
     * uses the first one that parses. toBooleanStrictOrNull accepts only the exact text "true" or
     * "false", so values such as "TRUE" or 1 are skipped. If nothing parses, the result is null.
     */
    fun extractPrintersEnabled(body: JsonElement?): Boolean? {
        val obj = rpcResultObject(body) ?: return null
        return sequenceOf(
            obj["printersEnabled"],
            obj["staffInfo"]?.jsonObject?.get("printersEnabled"),
            (obj["contents"] as? JsonObject)?.get("printersEnabled"),
        ).filterNotNull().firstNotNullOfOrNull { element ->
            (element as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
        }
    }

    /**
     * A successful HTTP call with no tag, or with an unknown tag, returns null, which means there
     * is no error to show. A failed call always returns some message: a tag-specific one when the
     * tag is known, otherwise res.error or the HTTP status text.
     */
    fun phoneLoginErrorMessage(res: ReposApiClient.RpcResult): String? {
        val ambiguous = "Numer przypisany do wielu kont — użyj kodu z panelu"
        if (res.ok) {
            val tag = rpcResultTag(res.body) ?: return null
            return when {
                // Success is tested first, so a tag that also contains one of the error words is
                // still treated as success.
                tag.contains("Success", ignoreCase = true) -> null
                tag.contains("InvalidPhone", ignoreCase = true) -> "Nieprawidłowy numer telefonu"
                tag.contains("StaffNotFound", ignoreCase = true) -> "Nie znaleziono pracownika dla tego numeru"
                tag.contains("AmbiguousPhone", ignoreCase = true) -> ambiguous
                else -> null
            }
        }
        val tag = rpcResultTag(res.body)
        return when {
            tag?.contains("InvalidPhone", ignoreCase = true) == true -> "Nieprawidłowy numer telefonu"
            tag?.contains("StaffNotFound", ignoreCase = true) == true -> "Nie znaleziono pracownika dla tego numeru"
            tag?.contains("AmbiguousPhone", ignoreCase = true) == true -> ambiguous
            else -> res.error ?: "Nie udało się wysłać kodu SMS (błąd HTTP ${res.httpStatus})"
        }
    }

    fun authCodeErrorMessageIfFailed(res: ReposApiClient.RpcResult): String? {
        val rpcTag = rpcResultTag(res.body)
        // The Failure tag is checked before res.ok. A rejected code therefore shows the code
        // message even when the HTTP layer also reported an error.
        if (rpcTag?.contains("Failure", ignoreCase = true) == true) {
            return "Nieprawidłowy lub wygasły kod logowania"
        }
        if (!res.ok) {
            return res.error ?: "Logowanie nieudane (błąd HTTP ${res.httpStatus})"
        }
        return null
    }

    /**
     * The default accountId of 0 is passed straight to FiscalPrinterMapper.fromRpcBody.
     */
    fun extractPrinterList(
        body: JsonElement?,
        accountId: Long = 0L,
    ): List<FiscalPrinterUi> =
        FiscalPrinterMapper.fromRpcBody(body, accountId)

    /**
     * manualSelection is not used. manualPrinterId becomes the preferred ID, and with the default
     * of 0 no ID is preferred.
     */
    fun pickFiscalPrinter(
        printers: List<FiscalPrinterUi>,
        manualPrinterId: Long = 0L,
        @Suppress("UNUSED_PARAMETER") manualSelection: Boolean = false,
        preferredIp: String? = null,
    ): FiscalPrinterUi? =
        singleFiscalFromList(printers, preferredIp, manualPrinterId)

    /**
     * fiscalOnly runs again here, so callers may pass lists that have not been filtered.
     */
    private fun singleFiscalFromList(
        printers: List<FiscalPrinterUi>,
        preferredIp: String?,
        preferredId: Long,
    ): FiscalPrinterUi? =
        FiscalPrinterMapper.singleFiscalPrinter(FiscalPrinterMapper.fiscalOnly(printers), preferredIp, preferredId)

    /**
     * Dopasowuje IP Posneta do listy drukarek z RePOS; brak → opcjonalna rejestracja AddPrinterRequest.
     */
    fun resolveOrRegisterFiscalPrinter(input: ResolveOrRegisterInput): FiscalPrinterResolveResult {
        // The IP is trimmed once and this trimmed value is used for matching and in every message.
        val ip = input.posnetIp.trim()
        val accountId = input.accountId
        if (!input.listResult.ok) {
            return FiscalPrinterResolveResult(
                null,
                input.listResult.error
                    ?: "GetPrintersForAccount nieudane (HTTP ${input.listResult.httpStatus})",
                accountId,
            )
        }
        rpcResultTag(input.listResult.body)?.let { tag ->
            if (tag.contains("Failure", ignoreCase = true)) {
                return FiscalPrinterResolveResult(
                    null,
                    "GetPrintersForAccount: $tag (konto $accountId)",
                    accountId,
                )
            }
        }
        // Holds the best-known printer list for the result. It starts from the first list and is
        // replaced by post-add lists further down.
        var registeredPrinters = printersFromResult(accountId, input.listResult)
        // A match in the first list ends the call, and any addResult or refreshedListResult is
        // ignored.
        matchInResult(ip, accountId, input.listResult)?.let { fiscal ->
            return FiscalPrinterResolveResult(fiscal, null, accountId, registeredPrinters)
        }
        // With no addResult, this message carries the word "rejestruję", which
        // shouldRegisterFiscalPrinter looks for to start the add request. Changing either text
        // breaks that handshake.
        val addResult = input.addResult
            ?: return FiscalPrinterResolveResult(
                null,
                "Brak drukarki Posnet pod IP $ip — rejestruję w RePOS…",
                accountId,
                registeredPrinters,
            )
        if (!addResult.ok) {
            return FiscalPrinterResolveResult(
                null,
                addResult.error ?: "AddPrinterRequest nieudane (HTTP ${addResult.httpStatus})",
                accountId,
                registeredPrinters,
            )
        }
        rpcResultTag(addResult.body)?.let { tag ->
            if (tag.contains("Failure", ignoreCase = true)) {
                return FiscalPrinterResolveResult(
                    null,
                    "AddPrinterRequest: $tag — dodaj drukarkę na tablecie RePOS (IP $ip)",
                    accountId,
                    registeredPrinters,
                )
            }
        }
        // If the add response yields a printer, it is merged into the best list. With refreshed
        // ids [1,2] and new id 3 the list becomes [1,2,3]. Refreshed ids [1,3] are kept as they
        // are. With no refreshed printers, an initial list [1] becomes [1,3].
        FiscalPrinterMapper.printerFromAddResponse(addResult.body, accountId, ip)?.let { fiscal ->
            val afterAdd = input.refreshedListResult?.let { printersFromResult(accountId, it) }.orEmpty()
            registeredPrinters = when {
                afterAdd.any { it.id == fiscal.id } -> afterAdd
                afterAdd.isNotEmpty() -> afterAdd + fiscal
                else ->
                    registeredPrinters.takeIf { list -> list.any { it.id == fiscal.id } }
                        ?: registeredPrinters + fiscal
            }
            return FiscalPrinterResolveResult(fiscal, null, accountId, registeredPrinters)
        }
        // This fallback runs when the add response gave no usable printer: the refreshed list is
        // searched by IP. If the refreshed list filters to nothing, the match is appended to the
        // earlier list.
        input.refreshedListResult?.let { refreshed ->
            matchInResult(ip, accountId, refreshed)?.let { fiscal ->
                val fromRefresh = printersFromResult(accountId, refreshed)
                return FiscalPrinterResolveResult(
                    fiscal,
                    null,
                    accountId,
                    fromRefresh.ifEmpty { registeredPrinters + fiscal },
                )
            }
            // Even without a match, a non-empty refreshed list replaces the earlier one, so the
            // final message is returned with the newest list.
            printersFromResult(accountId, refreshed).takeIf { it.isNotEmpty() }?.let {
                registeredPrinters = it
            }
        }
        return FiscalPrinterResolveResult(
            null,
            "Dodano drukarkę Posnet (IP $ip), ale nie udało się odczytać ID — odśwież listę drukarek",
            accountId,
            registeredPrinters,
        )
    }

    /**
     * Returns an empty list for a failed call, which here looks the same as an account with no
     * fiscal printers.
     */
    private fun printersFromResult(accountId: Long, result: ReposApiClient.RpcResult): List<FiscalPrinterUi> {
        if (!result.ok) return emptyList()
        return FiscalPrinterMapper.fiscalOnly(extractPrinterList(result.body, accountId))
    }

    /**
     * First tries findFiscalByIpOrName on the filtered list. If that fails, it hands the raw body
     * to findPrinterByIpRelaxed, which may look at printers that fiscalOnly dropped.
     */
    private fun matchInResult(
        ip: String,
        accountId: Long,
        result: ReposApiClient.RpcResult,
    ): FiscalPrinterUi? {
        if (!result.ok) return null
        printersFromResult(accountId, result).let { printers ->
            FiscalPrinterMapper.findFiscalByIpOrName(printers, ip)?.let { return it }
        }
        return FiscalPrinterMapper.findPrinterByIpRelaxed(result.body, accountId, ip)
    }

    /**
     * Recognises the "register now" message built in resolveOrRegisterFiscalPrinter. A null
     * message gives false.
     */
    fun shouldRegisterFiscalPrinter(message: String?): Boolean =
        message?.contains("rejestruję", ignoreCase = true) == true

    /**
     * Keeps only digit characters: "#A-12 34" becomes "1234", and input with no digits gives null.
     * Char.isDigit also accepts non-ASCII Unicode digits.
     */
    fun normalizeOrderId(raw: String): String? =
        raw.filter { it.isDigit() }.takeIf { it.isNotEmpty() }

    /** Pierwsza trasa zawierająca którąkolwiek z podanych dostaw. */
    fun findTripIdForJobs(trips: List<TripUi>, jobIds: Set<String>): String? {
        if (jobIds.isEmpty()) return null
        // Job ids from trips are trimmed before lookup, but the set entries are not, so callers
        // must pass trimmed ids.
        return trips.firstOrNull { trip -> trip.jobs.any { it.id.trim() in jobIds } }?.id
    }

    /**
     * Delivery counts as a terminal job state, so this simply delegates to the shared rule.
     */
    fun shouldFinishTripAfterDelivered(trip: TripUi, jobId: String): Boolean =
        shouldFinishTripAfterTerminalJob(trip, jobId)

    /** Zakończ trasę gdy zamknięta job był ostatnim aktywnym na trasie. */
    fun shouldFinishTripAfterTerminalJob(trip: TripUi, jobId: String): Boolean {
        if (!trip.canFinishTrip) return false
        val finishingId = jobId.trim()
        if (finishingId.isEmpty()) return false
        // True when every other job is already finished. With jobs A (finished) and B (open),
        // closing B gives true, while closing A gives false. Only the passed-in id is trimmed.
        return trip.jobs.all { it.isFinished || it.id == finishingId }
    }

    /**
     * Tries top-level tripId first, then the id or tripId of a nested trip object. stringField
     * also returns the text of numeric values, so 123 comes back as "123".
     */
    fun extractTripIdFromRpc(body: JsonElement?): String? {
        val obj = rpcResultObject(body) ?: return null
        stringField(obj, "tripId")?.let { return it }
        longField(obj, "tripId")?.let { return it.toString() }
        val trip = obj["trip"] as? JsonObject ?: return null
        return stringField(trip, "id")
            ?: longField(trip, "id")?.toString()
            ?: stringField(trip, "tripId")
            ?: longField(trip, "tripId")?.toString()
    }

    fun rpcResultObject(body: JsonElement?): JsonObject? {
        val obj = body as? JsonObject ?: return null
        // Unwraps "result" only when it is an object. {"result":{"a":1}} gives {"a":1},
        // {"result":"x"} gives the whole outer object, and a body that is not an object gives
        // null.
        return obj["result"] as? JsonObject ?: obj
    }

    fun rpcResultTag(body: JsonElement?): String? = ReposRpcResult.rpcResultTag(body)

    /**
     * Offered when the job has a fiscal order and no receipt yet, or when the demo flag forces it
     * even though a receipt exists.
     */
    fun jobOffersFiscalPrint(job: DeliveryJobUi, testNonFiscalDemo: Boolean): Boolean =
        job.fiscalOrderId != null && (!job.hasReceipt || testNonFiscalDemo)

    /**
     * Also true for a job that already has a receipt when multiple receipts are allowed. For
     * example, fiscalOrderId=5, hasReceipt=true, demo=false and multiple=true gives true.
     */
    fun jobShowsFiscalAction(
        job: DeliveryJobUi,
        testNonFiscalDemo: Boolean,
        allowMultipleReceipts: Boolean = false,
    ): Boolean =
        job.fiscalOrderId != null &&
            (
                jobOffersFiscalPrint(job, testNonFiscalDemo) ||
                    (job.hasReceipt && allowMultipleReceipts)
                )

    /**
     * Order matters: my trips, then unassigned trips, then unassigned jobs. findJobForOrderId
     * returns the first match in this order.
     */
    fun allSessionJobs(session: pl.raldavik.driver.data.model.SessionSnapshot): List<DeliveryJobUi> = buildList {
        session.myTrips.forEach { addAll(it.jobs) }
        session.unassignedTrips.forEach { addAll(it.jobs) }
        addAll(session.unassignedJobs)
    }

    /** Dostawa w sesji po ID zamówienia RePOS. */
    fun findJobForOrderId(session: pl.raldavik.driver.data.model.SessionSnapshot, orderId: Long): DeliveryJobUi? =
        allSessionJobs(session).firstOrNull { it.fiscalOrderId == orderId }

    /** Dostawa bez trasy po ID zamówienia RePOS. */
    fun findUnassignedJobForOrderId(
        session: pl.raldavik.driver.data.model.SessionSnapshot,
        orderId: Long,
    ): DeliveryJobUi? = session.unassignedJobs.firstOrNull { it.fiscalOrderId == orderId }

    /** Dopasowuje wynik wyszukania zamówienia do jednego skanu (po statusie RPC / obecności w sesji). */
    fun enrichScannedOrder(
        item: QrScannedOrder,
        session: pl.raldavik.driver.data.model.SessionSnapshot,
        orderId: Long?,
        shortId: String?,
        ok: Boolean,
        error: String?,
    ): QrScannedOrder =
        when {
            // Only an ok lookup with a positive orderId reaches session matching. The unassigned
            // check must come first, because findJobForOrderId also searches unassignedJobs and
            // alone could not tell Ready from InSession. A shortId from the lookup takes
            // precedence over the job's label.
            ok && orderId != null && orderId > 0L -> {
                val available = findUnassignedJobForOrderId(session, orderId)
                when {
                    available != null -> item.copy(
                        orderId = orderId,
                        shortId = shortId ?: available.orderLabel,
                        jobId = available.id,
                        address = available.address?.takeIf { it.isNotBlank() },
                        status = QrScanItemStatus.Ready,
                        errorMessage = null,
                    )
                    else -> {
                        val onDriver = findJobForOrderId(session, orderId)
                        when {
                            onDriver != null -> item.copy(
                                orderId = orderId,
                                shortId = shortId ?: onDriver.orderLabel,
                                jobId = onDriver.id,
                                address = onDriver.address?.takeIf { it.isNotBlank() },
                                status = QrScanItemStatus.InSession,
                                errorMessage = "Już przypisane",
                            )
                            else -> item.copy(
                                orderId = orderId,
                                shortId = shortId,
                                jobId = null,
                                address = null,
                                status = QrScanItemStatus.NoJob,
                                errorMessage = "Brak dostawy w RePOS",
                            )
                        }
                    }
                }
            }
            // Maps known error codes to messages. An ok result with a null or non-positive orderId
            // and no error also lands in the final branch and gets the generic message.
            error == "not_found" -> item.copy(
                orderId = orderId,
                shortId = shortId,
                jobId = null,
                address = null,
                status = QrScanItemStatus.Error,
                errorMessage = "Nie znaleziono zamówienia",
            )
            error == "rpc_error" -> item.copy(
                orderId = orderId,
                shortId = shortId,
                jobId = null,
                address = null,
                status = QrScanItemStatus.Error,
                errorMessage = "Błąd połączenia z serwerem — spróbuj ponownie",
            )
            error == "invalid_qr" -> item.copy(
                orderId = orderId,
                shortId = shortId,
                jobId = null,
                address = null,
                status = QrScanItemStatus.Error,
                errorMessage = "Nieprawidłowy kod QR",
            )
            else -> item.copy(
                orderId = orderId,
                shortId = shortId,
                jobId = null,
                address = null,
                status = QrScanItemStatus.Error,
                errorMessage = error?.takeIf { it.isNotBlank() } ?: "Nie udało się rozpoznać zamówienia",
            )
        }

    /** Ponownie dopasowuje zamówienia ze skanu do aktualnej sesji. */
    fun rematchScannedOrders(
        items: List<QrScannedOrder>,
        session: pl.raldavik.driver.data.model.SessionSnapshot,
    ): List<QrScannedOrder> =
        items.map { order ->
            val orderId = order.orderId
            // Items with no orderId, or in Error or Resolving, are left as they are. The rest are
            // re-run with ok=true, so, for example, a Ready scan becomes InSession once its job
            // has been assigned.
            if (orderId == null || order.status == QrScanItemStatus.Error ||
                order.status == QrScanItemStatus.Resolving
            ) {
                order
            } else {
                enrichScannedOrder(
                    item = order,
                    session = session,
                    orderId = orderId,
                    shortId = order.shortId,
                    ok = true,
                    error = null,
                )
            }
        }

    /**
     * Only Ready scans with a non-blank job id count, and duplicates are removed while the
     * first-seen order is kept.
     */
    fun tripJobIdsFromScanned(items: List<QrScannedOrder>): List<String> =
        items
            .filter { it.status == QrScanItemStatus.Ready }
            .mapNotNull { it.jobId?.takeIf { id -> id.isNotBlank() } }
            .distinct()

    /**
     * InSession orders are included here but NoJob ones are not, so this list can be longer than
     * tripJobIdsFromScanned.
     */
    fun fiscalOrderIdLabelsFromScanned(items: List<QrScannedOrder>): List<String> =
        items
            .filter { it.status == QrScanItemStatus.Ready || it.status == QrScanItemStatus.InSession }
            .mapNotNull { it.orderId?.toString() }
            .distinct()

    /** Czy są gotowe dostawy i nie ma niezakończonej trasy. */
    fun canCreateTripFromScanned(items: List<QrScannedOrder>, hasUnfinishedTrip: Boolean): Boolean {
        if (hasUnfinishedTrip) return false
        return tripJobIdsFromScanned(items).isNotEmpty()
    }

    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * The primitive's text is parsed first, so both the string "42" and the number 42 work.
     * longOrNull is the fallback, and non-primitives give null.
     */
    private fun longField(obj: JsonObject, key: String): Long? {
        val prim = obj[key] as? JsonPrimitive ?: return null
        prim.contentOrNull?.toLongOrNull()?.let { return it }
        return prim.longOrNull
    }

    /**
     * Both the printer id and the printer list are ignored. The result depends only on Wi-Fi, a
     * positive account and a configured IP.
     */
    fun canFiscalize(
        wifiEnabled: Boolean,
        accountId: Long,
        @Suppress("UNUSED_PARAMETER") fiscalPrinterId: Long,
        fiscalIpConfigured: Boolean,
        @Suppress("UNUSED_PARAMETER") fiscalPrinters: List<FiscalPrinterUi>,
    ): Boolean =
        wifiEnabled && accountId > 0 && fiscalIpConfigured

    /**
     * A null printer means the printer is unresolved, and message then explains why. message can
     * also be the registration prompt that shouldRegisterFiscalPrinter detects.
     */
    data class FiscalPrinterResolveResult(
        val printer: FiscalPrinterUi?,
        val message: String?,
        val triedAccountId: Long? = null,
        val printers: List<FiscalPrinterUi> = emptyList(),
    )

    /**
     * A scan starts as Resolving. enrichScannedOrder moves it to one of the other states, and
     * rematchScannedOrders re-evaluates only Ready, InSession and NoJob.
     */
    enum class QrScanItemStatus {
        /** Trwa wyszukiwanie zamówienia. */
        Resolving,
        /** Zamówienie ma dostawę bez trasy. */
        Ready,
        /** Dostawa zamówienia jest już w sesji. */
        InSession,
        /** Zamówienie istnieje, ale nie ma dostawy w RePOS. */
        NoJob,
        /** Błąd RPC / QR. */
        Error,
    }

    data class QrScannedOrder(
        val uuid: String,
        val rawCode: String,
        val orderId: Long? = null,
        val shortId: String? = null,
        val jobId: String? = null,
        val address: String? = null,
        val status: QrScanItemStatus = QrScanItemStatus.Resolving,
        val errorMessage: String? = null,
    ) {
        /**
         * Prefers the shortId, so "A7" shows as "#A7". Otherwise the orderId is used, so 123 shows
         * as "#123". Otherwise the first eight characters of uuid are shown.
         */
        val displayLabel: String
            get() = when {
                !shortId.isNullOrBlank() -> "#$shortId"
                orderId != null -> "#$orderId"
                else -> uuid.take(8)
            }
    }

    /**
     * A null addResult marks the first pass of resolveOrRegisterFiscalPrinter. refreshedListResult
     * is only read once addResult is present and successful.
     */
    data class ResolveOrRegisterInput(
        val posnetIp: String,
        val accountId: Long,
        val listResult: ReposApiClient.RpcResult,
        val addResult: ReposApiClient.RpcResult? = null,
        val refreshedListResult: ReposApiClient.RpcResult? = null,
    )
}
