// Stand-in for the data of the restaurant backend (RePOS) and of the courier panel: one in-memory state,
// loaded from stub-seed.json, that BackendStub (RPC, location upload, WebSocket) and PanelStub read and
// change. Every answer is computed from this state; changes are announced to the live queries they touch.
package pl.raldavik.driver.stubs

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::el))
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    else -> JsonPrimitive(v.toString())
}

/** A JSON object; null values stay as JSON null. */
internal fun j(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to el(it.second) })

/** A copy with the given keys set; a null value removes the key. */
internal fun JsonObject.with(vararg p: Pair<String, Any?>): JsonObject {
    val m = toMutableMap()
    p.forEach { (k, v) -> if (v == null) m.remove(k) else m[k] = el(v) }
    return JsonObject(m)
}

internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
internal fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
internal fun JsonObject.o(k: String) = this[k] as? JsonObject
internal fun JsonObject.a(k: String) = this[k] as? JsonArray

class StubState(seed: JsonObject, val ingestKey: String) {
    private val zone: ZoneId = ZoneId.of("Europe/Warsaw")
    val account: JsonObject = seed.o("account")!!
    val accountId: Long = account.l("id")!!
    val restaurantId: Long = account.l("restaurantId")!!
    val staff = LinkedHashMap<Long, JsonObject>()
    val orders = LinkedHashMap<Long, JsonObject>()
    val trips = LinkedHashMap<Long, JsonObject>()
    val jobs = LinkedHashMap<Long, JsonObject>()
    val printers = LinkedHashMap<Long, JsonObject>()
    /** token -> staff id */
    val tokens = LinkedHashMap<String, Long>()
    /** device id (as the panel knows a linked phone) -> staff id */
    val devices = LinkedHashMap<String, Long>()
    val geocode = mutableListOf<JsonObject>()
    val tips = mutableListOf<JsonObject>()
    /** Every location fix received, with staffId and receivedAt added. */
    val locations = mutableListOf<JsonObject>()
    /** Every error-report batch accepted: {receivedAt, events}. */
    val errorBatches = mutableListOf<JsonObject>()
    /** Phone numbers an SMS login code was requested for. */
    val smsRequests = mutableListOf<String>()

    /** When set, every token is refused: RPC answers 401, the WebSocket AuthenticationFailed. */
    @Volatile var refuseTokens = false
    /** HTTP status of the location upload answer (285: updates not required). */
    @Volatile var locationStatus = 200
    /** version.json's codes; a seed may give its own. */
    @Volatile var minVersionCode = seed.l("minVersionCode")?.toInt() ?: 1
    @Volatile var latestVersionCode = seed.l("latestVersionCode")?.toInt() ?: 38
    /** When set, the APK served differs from the SHA-256 in version.json. */
    @Volatile var corruptApk = false

    /** Called with the live query whose data changed ("Deliveries", "Orders", "Printers"). */
    internal var onChange: (String) -> Unit = {}
    /** Called with a token that was revoked. */
    internal var onRevoke: (String) -> Unit = {}

    private var seq = 100_000L

    init {
        val t0 = System.currentTimeMillis()
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        fun times(o: JsonObject) = JsonObject(o.mapValues { (k, v) ->
            val m = (v as? JsonPrimitive)?.takeIf { k in TIME_KEYS && !it.isString }?.longOrNull ?: return@mapValues v
            JsonPrimitive(iso(maxOf(t0 + m * 60_000, if (m < 0) midnight else 0)))
        })
        fun list(k: String) = seed.a(k).orEmpty().map { times(it.jsonObject) }
        list("staff").forEach { staff[it.l("id")!!] = it }
        list("orders").forEach { orders[it.l("id")!!] = priced(it) }
        list("trips").forEach { trips[it.l("id")!!] = it }
        list("jobs").forEach { jobs[it.l("id")!!] = it }
        list("printers").forEach { printers[it.l("id")!!] = it.with("accountId" to accountId) }
        list("devices").forEach { devices[it.s("deviceId")!!] = it.l("staffId")!! }
        list("geocodePins").forEach { p ->
            geocode += j("id" to "g${geocode.size + 1}", "addressRaw" to p.s("address"), "lat" to p["lat"], "lng" to p["lng"],
                "found" to true, "source" to (p.s("source") ?: "manual"))
        }
        seed.a("geocodeMisses").orEmpty().forEach { addMiss((it as JsonPrimitive).content) }
        list("tips").forEach { t -> addTip(t.s("address")!!, t.s("body")!!, t.s("staffId"), t.s("staffName"), null, null, t.s("createdAt")) }
    }

    /** The order with its restaurant, account and totals (PLN and grosze) computed from its items. */
    private fun priced(o: JsonObject): JsonObject {
        val total = o.a("items").orEmpty().sumOf { val i = it.jsonObject; (i.d("price") ?: 0.0) * (i.d("quantity") ?: 1.0) }
        val grosze = (total * 100).roundToLong()
        return o.with("restaurantId" to restaurantId, "accountId" to accountId, "customerTotal" to grosze / 100.0, "totalGrosze" to grosze)
    }

    private fun now() = iso(System.currentTimeMillis())
    private fun nextId() = ++seq
    private fun changed(vararg queries: String) = queries.forEach { onChange(it) }

    // ---------------------------------------------------------------- wire shapes

    fun jobJson(job: JsonObject): JsonObject {
        val order = orders[job.l("orderId")]
        return job.with("order" to order, "shortId" to order?.s("shortId"), "customerPhone" to order?.s("customerPhone"),
            "restaurantId" to restaurantId, "accountId" to accountId, "driverId" to driverOf(job))
    }

    fun tripJson(trip: JsonObject): JsonObject =
        trip.with("accountId" to accountId, "deliveryJobIds" to jobsOf(trip.l("id")).map { it.l("id") })

    private fun driverJson(s: JsonObject) =
        s.with("staffId" to s.l("id"), "accountId" to accountId, "loginCode" to null, "phoneNumber" to null)

    private fun staffInfo(s: JsonObject) = j("id" to s.l("id"), "staffId" to s.l("id"), "fullName" to s.s("fullName"),
        "phoneNumber" to s.s("phoneNumber"), "accountId" to accountId, "restaurantId" to restaurantId,
        "terminalId" to account.l("terminalId"), "printersEnabled" to (s["printersEnabled"] ?: JsonPrimitive(true)),
        "onDuty" to s["onDuty"])

    private fun jobsOf(tripId: Long?) = jobs.values.filter { it.l("tripId") == tripId }
    private fun driverOf(job: JsonObject) = job.l("tripId")?.let { trips[it]?.l("driverId") }
    private fun finished(status: String?) = status in setOf("Delivered", "NotDelivered", "Cancelled", "Failed", "Finished")

    /** Data of a live query, as pushed in an Update message; null for an unknown query. */
    @Synchronized fun liveQuery(query: String): JsonObject? = when (query) {
        "Deliveries" -> j("trips" to trips.values.map(::tripJson), "deliveryJobs" to jobs.values.map(::jobJson),
            "drivers" to staff.values.map(::driverJson))
        "Orders" -> j("orders" to orders.values.toList())
        "Printers" -> j("printers" to printers.values.toList())
        else -> null
    }

    // ---------------------------------------------------------------- sessions

    /** The staff id a token belongs to; null when unknown or while tokens are refused. */
    @Synchronized fun staffForToken(token: String?): Long? = if (refuseTokens) null else tokens[token]

    @Synchronized fun issueToken(staffId: Long): String =
        UUID.randomUUID().toString().replace("-", "").also { tokens[it] = staffId }

    /** Ends one session: RPC refuses the token, open sockets using it get "Token expired". */
    @Synchronized fun revokeToken(token: String) {
        tokens.remove(token)
        onRevoke(token)
    }

    @Synchronized fun loginCode(staffId: Long): String? = staff[staffId]?.s("loginCode")

    @Synchronized fun linkDevice(deviceId: String, staffId: Long) { devices[deviceId] = staffId }

    // ---------------------------------------------------------------- RPC

    private fun res(result: Any?) = j("id" to "1", "result" to result)
    private fun success(vararg extra: Pair<String, Any?>) = res(j("tag" to "Success", "success" to true, *extra))
    private fun failure(tag: String, message: String) = res(j("tag" to tag, "success" to false, "message" to message))

    /** Runs one RPC method for [caller] (null on the unauthenticated endpoint); the whole JSON-RPC body. */
    @Synchronized fun rpc(method: String, p: JsonObject, caller: Long?): JsonObject = try {
        if (caller == null) {
            when (method) {
                "LoginWithPhoneNumberRequest" -> loginWithPhone(p)
                "LoginWithAuthCodeRequest" -> loginWithCode(p)
                else -> rpcError(-32601, "Method not found")
            }
        } else {
            when (method) {
                "GetStaffInfoRequest" -> res(staffInfo(staff[caller]!!))
                "GetAssignedTripsRequest" -> res(j("trips" to trips.values.filter { it.l("driverId") == caller }.map { t ->
                    j("trip" to tripJson(t), "deliveryJobs" to jobsOf(t.l("id")).map(::jobJson), "driver" to driverJson(staff[caller]!!))
                }))
                "ChangeDriverStatusRequest" -> changeDriverStatus(p, caller)
                "AssignDriverToTripRequest" -> assignTrip(p)
                "AssignDriverToJobsRequest" -> assignJobs(p.l("driverId"), p.a("deliveryJobIds")!!.map { (it as JsonPrimitive).content.toLong() })
                "ChangeTripStatusRequest" -> changeTripStatus(p, caller)
                "ChangeDeliveryJobStatusRequest" -> changeJobStatus(p, caller)
                "GetDeliveryJobDetailsByOrderId" -> when {
                    p.l("accountId") != accountId -> failure("AccountNotFoundFailure", "Account not found")
                    else -> jobs.values.firstOrNull { it.l("orderId") == p.l("orderId") }?.let { res(j("deliveryJob" to jobJson(it))) }
                        ?: failure("DeliveryJobNotFoundFailure", "No delivery job for this order")
                }
                "GetOrderDetailsRequest" -> orders[p.l("orderId")]?.takeIf { p.l("restaurantId") == restaurantId }
                    ?.let { res(j("order" to it)) } ?: failure("OrderNotFoundFailure", "Order not found")
                "SetOrderReceiptInfoRequest" -> setReceiptInfo(p)
                "GetPrintersForAccountRequest" -> if (p.l("accountId") != accountId) {
                    failure("AccountNotFoundFailure", "Account not found")
                } else res(j("printers" to printers.values.toList()))
                "AddPrinterRequest" -> addPrinter(p)
                "DeletePrinterRequest" -> when {
                    p.l("accountId") != accountId -> failure("AccountNotFoundFailure", "Account not found")
                    printers.remove(p.l("printerId")) == null -> failure("PrinterNotFoundFailure", "Printer not found")
                    else -> success().also { changed("Printers") }
                }
                else -> rpcError(-32601, "Method not found")
            }
        }
    } catch (e: RuntimeException) {
        rpcError(-32602, "Invalid params: ${e.message ?: e::class.simpleName}")
    }

    fun rpcError(code: Int, message: String) = j("id" to "1", "error" to j("code" to code, "message" to message))

    private fun loginWithPhone(p: JsonObject): JsonObject {
        val digits = p.s("phoneNumber").orEmpty().filter(Char::isDigit)
        if (digits.length !in 9..13) return res(j("tag" to "InvalidPhone"))
        val found = staff.values.filter { it.s("phoneNumber").orEmpty().filter(Char::isDigit).takeLast(9) == digits.takeLast(9) }
        return when (found.size) {
            0 -> res(j("tag" to "StaffNotFound"))
            1 -> { smsRequests += digits; res(j("tag" to "Success")) }
            else -> res(j("tag" to "AmbiguousPhone"))
        }
    }

    private fun loginWithCode(p: JsonObject): JsonObject {
        val code = p.s("code")?.trim()
        val s = staff.values.firstOrNull { !code.isNullOrEmpty() && it.s("loginCode") == code }
            ?: return res(j("tag" to "InvalidAuthCodeFailure", "message" to "Invalid auth code"))
        val info = staffInfo(s)
        return res(info.with("tag" to "LoginSuccess", "authToken" to issueToken(s.l("id")!!), "staffInfo" to info,
            "deviceName" to p.s("deviceName")))
    }

    private fun changeDriverStatus(p: JsonObject, caller: Long): JsonObject {
        val id = p.l("driverId")
        val s = staff[id] ?: return failure("StaffNotFoundFailure", "Driver not found")
        if (id != caller) return failure("AccessDeniedFailure", "Access denied for this driver")
        val on = (p["onDuty"] as JsonPrimitive).booleanOrNull!!
        staff[id!!] = s.with("onDuty" to on)
        changed("Deliveries")
        return success()
    }

    private fun assignTrip(p: JsonObject): JsonObject {
        val t = trips[p.l("tripId")] ?: return failure("TripNotFoundFailure", "Trip not found")
        val driver = p.l("driverId")
        if (staff[driver] == null) return failure("StaffNotFoundFailure", "Driver not found")
        if (finished(t.s("status"))) return failure("TripStatusFailure", "Trip already finished")
        val current = t.l("driverId")
        if (current != null && current != driver) return failure("TripAssignedFailure", "Trip is assigned to another driver")
        trips[t.l("id")!!] = t.with("driverId" to driver, "updatedAt" to now())
        changed("Deliveries")
        return success()
    }

    /** Gives the jobs to the driver: the ones not yet on one of the driver's trips go onto a new trip. */
    @Synchronized fun assignJobs(driver: Long?, jobIds: List<Long>): JsonObject {
        if (staff[driver] == null) return failure("StaffNotFoundFailure", "Driver not found")
        if (jobIds.isEmpty()) return failure("DeliveryJobNotFoundFailure", "No delivery jobs given")
        for (id in jobIds) {
            val job = jobs[id] ?: return failure("DeliveryJobNotFoundFailure", "Delivery job $id not found")
            if (finished(job.s("status"))) return failure("DeliveryJobStatusFailure", "Job already ${job.s("status")!!.lowercase()}")
            val owner = driverOf(job)
            if (owner != null && owner != driver) return failure("DeliveryJobAssignedFailure", "Job is assigned to another driver")
        }
        val toMove = jobIds.filter { driverOf(jobs[it]!!) != driver }
        if (toMove.isEmpty()) return success()
        val tripId = nextId()
        trips[tripId] = j("id" to tripId, "status" to "Awaiting", "driverId" to driver, "createdAt" to now())
        for (id in toMove) {
            val old = jobs[id]!!.l("tripId")
            jobs[id] = jobs[id]!!.with("tripId" to tripId, "updatedAt" to now())
            // A trip left without jobs is cancelled.
            if (old != null && jobsOf(old).isEmpty()) trips[old] = trips[old]!!.with("status" to "Cancelled", "updatedAt" to now())
        }
        changed("Deliveries")
        return success("tripId" to tripId)
    }

    private fun changeTripStatus(p: JsonObject, caller: Long): JsonObject {
        val t = trips[p.l("tripId")] ?: return failure("TripNotFoundFailure", "Trip not found")
        if (t.l("driverId") != caller) return failure("TripAssignedFailure", "Trip is not assigned to this driver")
        val from = t.s("status")
        val to = p.s("tripStatus")
        val id = t.l("id")!!
        when {
            finished(from) -> return failure("TripStatusFailure", "Trip already ${from!!.lowercase()}")
            to == from -> return failure("TripStatusFailure", "Trip already $to")
            to == "InProgress" && from == "Awaiting" -> {
                trips[id] = t.with("status" to to, "startedAt" to now(), "updatedAt" to now())
                jobsOf(id).filter { it.s("status") == "Awaiting" }.forEach { jobs[it.l("id")!!] = it.with("status" to "InDelivery", "updatedAt" to now()) }
            }
            to == "Finished" && from == "InProgress" -> trips[id] = t.with("status" to to, "finishedAt" to now(), "updatedAt" to now())
            else -> return failure("TripStatusFailure", "Trip cannot go from $from to $to")
        }
        changed("Deliveries")
        return success()
    }

    private fun changeJobStatus(p: JsonObject, caller: Long): JsonObject {
        val job = jobs[p.l("deliveryJobId")] ?: return failure("DeliveryJobNotFoundFailure", "Delivery job not found")
        val status = p.o("deliveryStatus")!!
        val tag = status.s("tag")!!
        if (driverOf(job) != caller) return failure("DeliveryJobAssignedFailure", "Job is not assigned to this driver")
        if (finished(job.s("status"))) return failure("DeliveryJobStatusFailure", "Job already ${job.s("status")!!.lowercase()}")
        if (tag !in setOf("Awaiting", "InDelivery", "Delivered", "NotDelivered", "Cancelled")) {
            return failure("DeliveryJobStatusFailure", "Unknown delivery status $tag")
        }
        val reason = status.o("contents")?.o("failureReason")
        if (tag == "NotDelivered" && reason == null) return failure("DeliveryJobStatusFailure", "Failure reason required")
        val done = finished(tag)
        jobs[job.l("id")!!] = job.with("status" to tag, "updatedAt" to now(), "completedAt" to (if (done) now() else null),
            "deliveredBy" to (if (done) caller else null), "failureReason" to reason)
        changed("Deliveries")
        return success()
    }

    private fun printed(receipt: JsonObject?) = receipt != null && receipt.s("preparedOnly") != "true" &&
        (receipt.s("number")?.toLongOrNull() ?: 0L) > 0L

    private fun setReceiptInfo(p: JsonObject): JsonObject {
        if (p.l("restaurantId") != restaurantId) return failure("RestaurantNotFoundFailure", "Restaurant not found")
        val order = orders[p.l("orderId")] ?: return failure("OrderNotFoundFailure", "Order not found")
        val info = p.o("receiptInfo")!!
        val current = order.o("receiptInfo")
        val prepare = info.s("preparedOnly") == "true"
        if (printed(current) && (prepare || info.s("number") != current!!.s("number"))) {
            return failure("ReceiptAlreadyPrintedFailure", "Receipt already printed for this order")
        }
        if (!prepare && !printed(info)) return failure("InvalidReceiptFailure", "Receipt number must be a positive integer")
        orders[order.l("id")!!] = order.with("receiptInfo" to info)
        changed("Orders", "Deliveries")
        return success()
    }

    private fun addPrinter(p: JsonObject): JsonObject {
        if (p.l("accountId") != accountId) return failure("AccountNotFoundFailure", "Account not found")
        val info = p.o("printerInfo")!!
        val host = info.s("host") ?: info.o("contents")?.s("host")!!
        if (printers.values.any { (it.o("printerInfo")?.s("host") ?: it.o("printerInfo")?.o("contents")?.s("host")) == host }) {
            return failure("PrinterExistsFailure", "A printer with host $host exists")
        }
        val id = nextId()
        val printer = j("id" to id, "accountId" to accountId, "name" to (p.s("name") ?: "Posnet $host"),
            "copies" to (p.l("copies") ?: 1L), "printerInfo" to info)
        printers[id] = printer
        changed("Printers")
        return res(j("id" to id, "printer" to printer))
    }

    /** Stores the fixes of one upload; the HTTP status to answer with. */
    @Synchronized fun recordLocations(staffId: Long, fixes: JsonArray): Int {
        fixes.forEach { locations += it.jsonObject.with("staffId" to staffId, "receivedAt" to now()) }
        return locationStatus
    }

    // ---------------------------------------------------------------- server-side changes for tests

    /** A new order with one unassigned delivery job, as the restaurant would add it; the job id. */
    @Synchronized fun addOrderWithJob(items: JsonArray, destination: JsonObject, paymentMethod: String = "cash"): Long {
        val orderId = nextId()
        orders[orderId] = priced(j("id" to orderId, "shortId" to "S${orderId % 1000}", "uuid" to UUID.randomUUID().toString(),
            "paymentMethod" to paymentMethod, "createdAt" to now(), "items" to items))
        val jobId = nextId()
        jobs[jobId] = j("id" to jobId, "orderId" to orderId, "status" to "Awaiting", "destination" to destination,
            "deliveryTime" to iso(System.currentTimeMillis() + 45 * 60_000))
        changed("Orders", "Deliveries")
        return jobId
    }

    @Synchronized fun setJobStatus(jobId: Long, status: String) {
        jobs[jobId] = jobs[jobId]!!.with("status" to status, "updatedAt" to now())
        changed("Deliveries")
    }

    // ---------------------------------------------------------------- panel

    private fun key(address: String) = address.trim().lowercase().replace(Regex("\\s+"), " ")
    private fun entry(address: String) = geocode.indexOfFirst { key(it.s("addressRaw")!!) == key(address) }

    private fun addMiss(address: String) {
        geocode += j("id" to "g${geocode.size + 1}", "addressRaw" to address.trim(), "lat" to null, "lng" to null, "found" to false)
    }

    @Synchronized fun geocodeMisses(page: Int, limit: Int, q: String?): JsonObject {
        val all = geocode.filter { it.s("found") != "true" && (q.isNullOrBlank() || key(it.s("addressRaw")!!).contains(key(q))) }
        val size = limit.coerceIn(1, 100)
        val pages = maxOf(1, (all.size + size - 1) / size)
        val pg = page.coerceAtLeast(1)
        return j("data" to all.drop((pg - 1) * size).take(size),
            "pagination" to j("page" to pg, "limit" to size, "total" to all.size, "totalPages" to pages))
    }

    @Synchronized fun upsertPin(address: String, lat: Double, lng: Double, staffId: String?, staffName: String?): JsonObject {
        val i = entry(address)
        val e = (if (i >= 0) geocode[i] else j("id" to "g${geocode.size + 1}", "addressRaw" to address.trim()))
            .with("lat" to lat, "lng" to lng, "found" to true, "source" to "manual", "staffId" to staffId,
                "staffName" to staffName, "updatedAt" to now())
        if (i >= 0) geocode[i] = e else geocode += e
        return j("ok" to true, "entry" to e)
    }

    /** Pins for the addresses; an address never seen before is recorded as a miss. */
    @Synchronized fun resolveAddresses(addresses: List<String>): JsonObject = j("results" to addresses.map { a ->
        val e = entry(a).takeIf { it >= 0 }?.let { geocode[it] }
        if (e == null) addMiss(a)
        if (e?.s("found") == "true") j("address" to a, "lat" to e["lat"], "lng" to e["lng"], "source" to (e.s("source") ?: "cache"))
        else j("address" to a, "lat" to null, "lng" to null, "source" to null)
    })

    /** (driver, completedAt ms) of every delivered job. */
    private fun deliveries() = jobs.values.filter { it.s("status") == "Delivered" }.mapNotNull { job ->
        val by = job.l("deliveredBy") ?: driverOf(job) ?: return@mapNotNull null
        by to (ms(job.s("completedAt")) ?: return@mapNotNull null)
    }

    /** Kilometres between the driver's consecutive fixes in [from, to), and the hours they span. */
    private fun track(staffId: Long, from: Long, to: Long): Pair<Double, Double> {
        val fixes = locations.filter { it.l("staffId") == staffId }.mapNotNull { f ->
            val t = f.l("recordedAtMs") ?: ms(f.s("receivedAt")) ?: return@mapNotNull null
            val c = f.o("coordinates") ?: f
            Triple(t, c.d("lat") ?: return@mapNotNull null, c.d("lon") ?: c.d("lng") ?: return@mapNotNull null)
        }.filter { it.first in from until to }.sortedBy { it.first }
        val km = fixes.zipWithNext { a, b -> haversineKm(a.second, a.third, b.second, b.third) }.sum()
        val hours = if (fixes.size > 1) (fixes.last().first - fixes.first().first) / 3_600_000.0 else 0.0
        return km to hours
    }

    private fun round1(v: Double) = Math.round(v * 10) / 10.0
    private fun points(delivered: Int, km: Double) = round1(delivered * 10 + km)

    @Synchronized fun myShift(staffId: Long, date: LocalDate): JsonObject? {
        val s = staff[staffId] ?: return null
        val from = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val count = deliveries().count { it.first == staffId && it.second in from until to }
        val (km, hours) = track(staffId, from, to)
        return j("date" to date.toString(), "staffId" to staffId.toString(), "name" to s.s("fullName"), "deliveredCount" to count,
            "distanceKm" to round1(km), "avgSpeedKmh" to (if (hours > 0) round1(km / hours) else null),
            "pointsToday" to points(count, km))
    }

    @Synchronized fun ranking(month: YearMonth, restaurant: Long?): JsonObject {
        val from = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val to = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val rows = if (restaurant != null && restaurant != restaurantId) emptyList() else staff.values.map { s ->
            val id = s.l("id")!!
            val count = deliveries().count { it.first == id && it.second in from until to }
            val km = track(id, from, to).first
            j("staffId" to id.toString(), "name" to s.s("fullName"), "deliveredCount" to count, "distanceKm" to round1(km),
                "scheduledHours" to (s.d("scheduledHours") ?: 0.0), "points" to points(count, km))
        }.sortedWith(compareByDescending<JsonObject> { it.d("points") }.thenBy { it.s("name") })
        return j("yearMonth" to month.toString(), "from" to month.atDay(1).toString(), "to" to month.atEndOfMonth().toString(),
            "statsAsOf" to now(), "entries" to rows.mapIndexed { i, r -> r.with("rank" to i + 1) })
    }

    @Synchronized fun addTip(address: String, body: String, staffId: String?, staffName: String?, phone: String?,
                             restaurant: Long?, createdAt: String? = null): JsonObject {
        val id = tips.size + 1L
        val tip = j("tipId" to id, "id" to id, "kind" to "address", "channel" to "driver", "address" to address.trim(),
            "addressRaw" to address.trim(), "body" to body.trim(), "staffId" to staffId, "authorName" to staffName,
            "phone" to phone, "restaurantId" to restaurant, "restaurantName" to account.s("name"), "orderId" to null,
            "orderStatus" to null, "orderStatusLabel" to null, "createdAt" to (createdAt ?: now()))
        tips += tip
        return tip
    }

    @Synchronized fun tipsFor(addresses: List<String>): JsonObject {
        val groups = addresses.map { a -> a to tips.filter { key(it.s("address")!!) == key(a) } }.filter { it.second.isNotEmpty() }
        return j("tips" to groups.flatMap { it.second }.distinct(), "groups" to groups.map { j("address" to it.first, "tips" to it.second) })
    }

    @Synchronized fun orderItems(ids: List<Long>): JsonObject = j("orders" to ids.mapNotNull { orders[it] }.map {
        j("orderId" to it.l("id"), "shortId" to it.s("shortId"), "items" to it["items"])
    })

    @Synchronized fun resolveQr(codes: List<String>): JsonObject = j("results" to codes.map { code ->
        val uuid = UUID_RE.find(code)?.value?.lowercase()
        val oid = Regex("[?&]oid=(\\d+)").find(code)?.groupValues?.get(1)?.toLongOrNull()
        val order = orders.values.firstOrNull { (uuid != null && it.s("uuid") == uuid) || (oid != null && it.l("id") == oid) }
        if (order != null) {
            j("code" to code, "uuid" to order.s("uuid"), "orderId" to order.l("id"), "shortId" to order.s("shortId"), "ok" to true, "error" to null)
        } else {
            j("code" to code, "uuid" to uuid, "orderId" to null, "shortId" to null, "ok" to false,
                "error" to if (uuid == null && oid == null) "invalid_qr" else "not_found")
        }
    })

    /** Stores a batch of error events; false when an event lacks category, severity, fingerprint or message. */
    @Synchronized fun ingest(events: JsonArray): Boolean {
        val ok = events.isNotEmpty() && events.all { e ->
            e is JsonObject && listOf("category", "severity", "fingerprint", "message").all { e.s(it) != null }
        }
        if (ok) errorBatches += j("receivedAt" to now(), "events" to events)
        return ok
    }

    /** A fresh session for a device the panel knows; null for an unknown one. */
    @Synchronized fun relink(deviceId: String): JsonObject? {
        val s = staff[devices[deviceId] ?: return null] ?: return null
        return j("ok" to true, "authToken" to issueToken(s.l("id")!!), "staffId" to s.l("id"), "staffName" to s.s("fullName"),
            "accountId" to accountId, "restaurantId" to restaurantId)
    }

    fun apkBytes(versionCode: Int): ByteArray =
        buildString { repeat(1500) { append("raldavik-driver stub apk versionCode=$versionCode block=$it\n") } }.toByteArray()

    fun apkSha256(versionCode: Int): String =
        MessageDigest.getInstance("SHA-256").digest(apkBytes(versionCode)).joinToString("") { "%02x".format(it) }

    fun versionManifest(panelBaseUrl: String): JsonObject {
        val latest = latestVersionCode
        return j("minVersionCode" to minVersionCode, "latestVersionCode" to latest, "versionName" to "1.5.$latest",
            "apkUrl" to "$panelBaseUrl/driver-app/driver-$latest.apk", "sha256" to apkSha256(latest),
            "releaseNotesPl" to "Wersja $latest aplikacji kierowcy.", "force" to (minVersionCode >= latest))
    }

    companion object {
        private val TIME_KEYS = setOf("createdAt", "startedAt", "finishedAt", "completedAt", "deliveryTime", "updatedAt")
        private val UUID_RE = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)
        val DEFAULT_SEED = File("stubs/pl/raldavik/driver/stubs/stub-seed.json")

        fun load(seed: File = DEFAULT_SEED, ingestKey: String) =
            StubState(Json.parseToJsonElement(seed.readText()).jsonObject, ingestKey)

        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
        fun ms(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = Math.toRadians(1.0)
            val a = sin((lat2 - lat1) * r / 2).let { it * it } +
                cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).let { it * it }
            return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
