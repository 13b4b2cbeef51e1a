/*
 * Wraps the backend's HTTP API for the driver app: login, trip and delivery-job status, printers
 * and print jobs, location uploads, the version manifest and file downloads. Each RPC wrapper
 * builds a params object and hands it to callRpc (with a token) or callUnauth (without). Both
 * append the method name to the URL and go through postJson, which wraps the params in an
 * envelope, parses the reply into an RpcResult and reports failures to errorReporter.
 * postLocation, fetchVersionManifest and downloadBytes make their own requests instead. Every call
 * uses execute(), so it blocks the calling thread until the response or a timeout.
 */
package pl.raldavik.driver.data.repos

import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.LocationPayload
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.util.DriverEnv
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer

/**
 * Klient Repos API — RPC JSON, lokalizacja, manifest wersji, pobieranie plików.
 */
class ReposApiClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * ignoreUnknownKeys lets VersionManifest decode even when the server adds fields.
         * encodeDefaults makes LocationPayload properties that still hold their default values
         * appear in the uploaded JSON.
         */
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    },
    private val rpcUrl: String = "https://www.ordering-platform.example/api/v1/ros/rpc",
    private val unauthUrl: String = "https://www.ordering-platform.example/api/v1/ros_unauth/rpc",
    private val errorReporter: DriverErrorReporter = DriverErrorReporter.get(),
    private val locationUrl: String = "https://www.ordering-platform.example/api/v1/ros/location",
) {
    /** Adresy RePOS z ustawień urządzenia (DriverEnv; puste = wartości domyślne). */
    constructor(store: SecureSessionStore) : this(
        rpcUrl = DriverEnv.reposRpcUrl(store.reposBaseUrl),
        unauthUrl = DriverEnv.reposUnauthRpcUrl(store.reposBaseUrl),
        locationUrl = DriverEnv.reposLocationUrl(store.reposBaseUrl),
    )

    /** Klient z krótszymi limitami czasu do version.json. */
    private val versionHttp: OkHttpClient = http.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    // ok is true only for an HTTP 2xx reply whose parsed body has no "error" member. httpStatus is
    // -1 when the request never got a response, and unauthorized marks 401 or 403. error holds
    // either the JSON text of the "error" member or an exception message.
    data class RpcResult(
        val ok: Boolean,
        val httpStatus: Int,
        val body: JsonElement?,
        val error: String? = null,
        val unauthorized: Boolean = false,
    )

    // Goes through the unauthenticated endpoint, since no token exists before login.
    fun requestLoginSms(phoneNumber: String): RpcResult {
        val params = buildJsonObject { put("phoneNumber", phoneNumber) }
        return callUnauth("LoginWithPhoneNumberRequest", params)
    }

    // Sends the code with the device name and the same deviceInfo block that getStaffInfo uses.
    fun loginWithAuthCode(code: String, deviceName: String): RpcResult {
        val params = buildJsonObject {
            put("code", code)
            put("deviceName", deviceName)
            put("deviceInfo", deviceInfoJson())
        }
        return callUnauth("LoginWithAuthCodeRequest", params)
    }

    fun getStaffInfo(token: String): RpcResult {
        val params = buildJsonObject {
            put("deviceInfo", deviceInfoJson())
        }
        return callRpc(token, "GetStaffInfoRequest", params)
    }

    // Tries the primary method first and falls back only when the failure looks like an unknown
    // method. Any other error returns the primary result unchanged.
    fun getAssignedTrips(token: String): RpcResult {
        val primary = callRpc(token, ASSIGNED_TRIPS_RPC_PRIMARY, buildJsonObject { })
        if (primary.ok || !isMethodNotFound(primary)) return primary

        // If the fallback also fails, the primary result is returned, so the caller sees the first
        // error. Both failures are still reported by postJson.
        return callRpc(token, ASSIGNED_TRIPS_RPC_FALLBACK, buildJsonObject { })
            .takeIf { it.ok }
            ?: primary
    }

    // serialNo is sent as an explicit JSON null rather than being left out, and platformVersion is
    // a fixed string, not read from the package.
    private fun deviceInfoJson(): JsonObject = buildJsonObject {
        put("serialNo", JsonNull)
        put("platformVersion", "DeliveryDriver/1.5.3")
        put("platform", "Android")
        put("model", Build.MODEL)
    }

    fun changeTripStatus(token: String, tripId: String, tripStatus: String): RpcResult =
        callRpc(
            token,
            "ChangeTripStatusRequest",
            buildJsonObject {
                // toJsonId sends "42" as the number 42 and "a7" as the string "a7".
                put("tripId", toJsonId(tripId))
                put("tripStatus", tripStatus)
            },
        )

    // Converts a plain status tag into the nested deliveryStatus object through
    // deliveryStatusPayload.
    fun changeDeliveryJobStatus(token: String, jobId: String, tag: String): RpcResult =
        changeDeliveryJobStatus(token, jobId, deliveryStatusPayload(tag))

    // Builds {"tag":"NotDelivered","contents":{"failureReason":{"guilty":…,"reason":…}}}, which is
    // the only path here that sends a non-null failure reason.
    fun changeDeliveryJobStatusNotDelivered(
        token: String,
        jobId: String,
        guilty: String,
        reason: String,
    ): RpcResult {
        val deliveryStatus = buildJsonObject {
            put("tag", "NotDelivered")
            put("contents", buildJsonObject {
                put("failureReason", buildJsonObject {
                    put("guilty", guilty)
                    put("reason", reason)
                })
            })
        }
        return changeDeliveryJobStatus(token, jobId, deliveryStatus)
    }

    // Shared by both public overloads; only the deliveryStatus object differs between them.
    private fun changeDeliveryJobStatus(
        token: String,
        jobId: String,
        deliveryStatus: JsonObject,
    ): RpcResult =
        callRpc(
            token,
            "ChangeDeliveryJobStatusRequest",
            buildJsonObject {
                put("deliveryJobId", toJsonId(jobId))
                put("deliveryStatus", deliveryStatus)
            },
        )

    // "Delivered" gets a contents object with a null failureReason. Any other tag is sent as
    // {"tag": tag} alone, with no contents member.
    private fun deliveryStatusPayload(tag: String): JsonObject =
        if (tag == "Delivered") {
            buildJsonObject {
                put("tag", "Delivered")
                put("contents", buildJsonObject { put("failureReason", JsonNull) })
            }
        } else {
            buildJsonObject { put("tag", tag) }
        }

    fun assignDriverToTrip(token: String, tripId: String, driverId: Long): RpcResult =
        callRpc(
            token,
            "AssignDriverToTripRequest",
            buildJsonObject {
                put("tripId", toJsonId(tripId))
                put("driverId", driverId)
            },
        )

    fun assignDriverToJobs(token: String, driverId: Long, jobIds: List<String>): RpcResult =
        callRpc(
            token,
            "AssignDriverToJobsRequest",
            buildJsonObject {
                put("driverId", driverId)
                // Each id is converted separately, so a list can mix numbers and strings. An empty
                // list sends [].
                put("deliveryJobIds", JsonArray(jobIds.map { toJsonId(it) }))
            },
        )

    fun assignJobsToTrip(token: String, tripId: String, jobIds: List<String>): RpcResult =
        callRpc(
            token,
            "AssignDeliveryJobsToTripRequest",
            buildJsonObject {
                put("tripId", toJsonId(tripId))
                put("deliveryJobIds", JsonArray(jobIds.map { toJsonId(it) }))
            },
        )

    fun changeDriverStatus(token: String, driverId: Long, onDuty: Boolean): RpcResult =
        callRpc(
            token,
            "ChangeDriverStatusRequest",
            buildJsonObject {
                put("driverId", driverId)
                put("onDuty", onDuty)
            },
        )

    fun getDeliveryJobDetailsByOrderId(token: String, accountId: Long, orderId: Long): RpcResult =
        callRpc(
            token,
            "GetDeliveryJobDetailsByOrderId",
            buildJsonObject {
                put("accountId", accountId)
                put("orderId", orderId)
            },
        )

    fun getOrderDetails(token: String, restaurantId: Long, orderId: Long): RpcResult =
        callRpc(
            token,
            "GetOrderDetailsRequest",
            buildJsonObject {
                put("restaurantId", restaurantId)
                put("orderId", orderId)
            },
        )

    // The params are forwarded exactly as given, so the caller is responsible for their shape.
    fun setOrderReceiptInfo(token: String, params: JsonObject): RpcResult =
        callRpc(token, "SetOrderReceiptInfoRequest", params)

    fun enqueuePrintJob(
        token: String,
        accountId: Long,
        printerId: Long,
        job: JsonElement,
    ): RpcResult = callRpc(
        token,
        "EnqueuePrintJob",
        buildJsonObject {
            put("accountId", accountId)
            put("printerId", printerId)
            // The job element is embedded unchanged inside the params.
            put("job", job)
        },
    )

    fun getPrintersForAccount(token: String, accountId: Long): RpcResult =
        callRpc(
            token,
            "GetPrintersForAccountRequest",
            buildJsonObject { put("accountId", accountId) },
        )

    fun addPrinter(token: String, params: JsonObject): RpcResult =
        callRpc(token, "AddPrinterRequest", params)

    fun editPrinter(token: String, params: JsonObject): RpcResult =
        callRpc(token, "EditPrinterRequest", params)

    fun deletePrinter(token: String, accountId: Long, printerId: Long): RpcResult =
        callRpc(
            token,
            "DeletePrinterRequest",
            buildJsonObject {
                put("accountId", accountId)
                put("printerId", printerId)
            },
        )

    fun getPrintJobs(token: String, accountId: Long, printerId: Long? = null): RpcResult =
        callRpc(
            token,
            "GetPrintJobs",
            buildJsonObject {
                put("accountId", accountId)
                // A null, zero or negative printerId leaves the key out of the params entirely.
                if (printerId != null && printerId > 0) put("printerId", printerId)
            },
        )

    @Throws(IOException::class)
    fun postLocation(token: String, payload: LocationPayload): Int {
        // The server receives a one-element JSON array even though only one payload is sent.
        val body = json.encodeToString(
            ListSerializer(LocationPayload.serializer()),
            listOf(payload),
        )
        val req = Request.Builder()
            .url(locationUrl)
            .header("Authorization", "Token token=\"$token\"")
            .header("Content-Type", "application/json")
            .header("X-App-Version", "20260821112800")
            .header("X-App-Security-Policy", "unrestricted")
            .header("Accept", "application/json")
            .post(body.toRequestBody(JSON))
            .build()
        // use closes the response on every path, including the early return.
        http.newCall(req).execute().use { resp ->
            // 285 is accepted as success alongside 2xx
            if (resp.code !in 200..299 && resp.code != 285) {
                // Reading the body here consumes it; only the first 400 characters go into the log
                // and the report.
                val snippet = resp.body?.string()?.take(400)
                Log.w("ReposApi", "postLocation HTTP ${resp.code} body=$snippet payload=$body")
                errorReporter.report(
                    category = "repos_location",
                    severity = "warn",
                    message = "postLocation HTTP ${resp.code}",
                    errorCode = "location_http_${resp.code}",
                    context = DriverErrorSanitizer.buildContext(
                        mapOf(
                            "httpStatus" to resp.code.toString(),
                            "bodySnippet" to snippet,
                        ),
                    ),
                )
            }
            // Every status is returned, including error codes, so the caller decides whether to
            // retry.
            return resp.code
        }
    }

    // Uses versionHttp, so a slow server gives up after at most 8 seconds in total.
    fun fetchVersionManifest(url: String = "https://panel.restaurant.example/driver-app/version.json"): VersionManifest? {
        val req = Request.Builder().url(url).get().build()
        // Any failure returns null: a non-2xx status, a missing body, malformed JSON or a timeout.
        return try {
            versionHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val text = resp.body?.string() ?: return null
                json.decodeFromString(VersionManifest.serializer(), text)
            }
        } catch (_: Exception) {
            null
        }
    }

    // Buffers the whole body in memory, so the file size is limited by the heap. Any exception
    // returns null, including one thrown by onProgress.
    fun downloadBytes(url: String, onProgress: ((Int) -> Unit)? = null): ByteArray? {
        val req = Request.Builder().url(url).get().build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                val total = body.contentLength()
                body.byteStream().use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var read: Int
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        read = input.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                        done += read
                        if (onProgress != null && total > 0) {
                            // With total = 20000, reads of 8192 bytes give 40, then 81, then 100.
                            // coerceIn keeps the value at or below 100 if more bytes arrive than
                            // were declared.
                            val pct = ((done * 100) / total).toInt().coerceIn(0, 100)
                            // Only changes are reported, so onProgress is called at most 101 times
                            // however small the chunks are.
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                    // When the length is unknown (contentLength is -1), there are no intermediate
                    // updates, only a single 100 at the end.
                    if (onProgress != null && total <= 0) onProgress(100)
                    out.toByteArray()
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun callUnauth(method: String, params: JsonObject): RpcResult {
        // The method name goes into the query string, for example
        // "…/rpc?LoginWithPhoneNumberRequest", as well as into the body.
        val url = "$unauthUrl?$method"
        return postJson(url, method, params, null)
    }

    private fun callRpc(token: String, method: String, params: JsonObject): RpcResult {
        val url = "$rpcUrl?$method"
        return postJson(url, method, params, token)
    }

    private fun postJson(url: String, method: String, params: JsonObject, authToken: String?): RpcResult {
        val body = buildJsonObject {
            // The envelope id is always "1", so responses are matched by call, not by id.
            put("id", "1")
            put("method", method)
            put("params", params)
        }
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON))
        if (authToken != null) {
            request.header("Authorization", "Token token=\"$authToken\"")
        }
        return try {
            http.newCall(request.build()).execute().use { resp ->
                val respText = resp.body?.string()
                // A body that is not JSON becomes null instead of failing. A 2xx reply with such a
                // body still counts as ok.
                val parsed = respText?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }
                val unauthorized = resp.code == 401 || resp.code == 403
                // Any "error" key counts, even "error": null: get returns JsonNull, its text is
                // "null", and ok becomes false.
                val rpcError = (parsed as? JsonObject)?.get("error")?.toString()
                val result = RpcResult(
                    ok = resp.isSuccessful && rpcError == null,
                    httpStatus = resp.code,
                    body = parsed,
                    error = rpcError,
                    unauthorized = unauthorized,
                )
                // Reports not only failed calls but also ok replies whose body
                // ReposRpcResult.isFailure flags.
                if (!result.ok || ReposRpcResult.isFailure(result.body)) {
                    reportRpcFailure(method, result)
                }
                result
            }
        } catch (e: Exception) {
            // A thrown exception (timeout, DNS, connection refused) is turned into a result with
            // httpStatus -1 instead of propagating.
            val result = RpcResult(false, -1, null, e.message, false)
            reportRpcFailure(method, result, transportError = e.message)
            result
        }
    }

    private fun reportRpcFailure(method: String, result: RpcResult, transportError: String? = null) {
        // The fingerprint is checked in order: an unauthorized result outranks a transport error,
        // which outranks a failure tag, and anything else falls back to the HTTP status. For
        // example, a 500 with no error member gives "rpc_http_500" and the message "RPC X failed
        // HTTP 500".
        val tag = ReposRpcResult.rpcResultTag(result.body)
        val fingerprint = when {
            result.unauthorized -> "rpc_unauthorized"
            result.httpStatus == -1 -> "rpc_transport"
            tag != null && ReposRpcResult.isFailure(result.body) -> "rpc_failure_tag"
            else -> "rpc_http_${result.httpStatus}"
        }
        // The message is the first non-null of the transport text, the raw error JSON, the failure
        // tag and a generic HTTP line.
        val message = transportError
            ?: result.error
            ?: tag?.let { "RPC $method: $it" }
            ?: "RPC $method failed HTTP ${result.httpStatus}"
        errorReporter.report(
            category = "repos_rpc",
            severity = if (result.unauthorized) "error" else "warn",
            message = message,
            errorCode = fingerprint,
            context = DriverErrorSanitizer.buildContext(
                mapOf(
                    "rpcMethod" to method,
                    "httpStatus" to result.httpStatus.toString(),
                    "unauthorized" to result.unauthorized.toString(),
                ),
            ),
        )
    }

    // result.error is either an exception message or the JSON text of the error member, so a plain
    // substring search covers both. The structured checks then read the code and message from the
    // error object.
    private fun isMethodNotFound(result: RpcResult): Boolean {
        val msg = result.error.orEmpty()
        if (msg.contains("Method not found", ignoreCase = true)) return true
        if (msg.contains("-32601")) return true
        val errorObj = (result.body as? JsonObject)?.get("error") as? JsonObject ?: return false
        val code = (errorObj["code"] as? JsonPrimitive)?.content
        // The code is accepted with or without its minus sign, as the primitive's content string.
        if (code == "-32601" || code == "32601") return true
        val message = errorObj["message"]?.toString().orEmpty()
        return message.contains("Method not found", ignoreCase = true)
    }

    // An id with a non-digit, such as "-5", stays a string. An empty string passes the all-digits
    // test and toLong throws NumberFormatException, as do digit strings beyond the Long range.
    // That exception is raised while the params are being built, before postJson's try block, so
    // it reaches the caller.
    private fun toJsonId(id: String): JsonPrimitive =
        if (id.all { it.isDigit() }) JsonPrimitive(id.toLong())
        else JsonPrimitive(id)

    companion object {
        // The media type used for every POST body that this class sends.
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /** RPC names for assigned trips; the fallback is tried when the primary method is not found. */
        const val ASSIGNED_TRIPS_RPC_PRIMARY = "GetAssignedTripsRequest"
        const val ASSIGNED_TRIPS_RPC_FALLBACK = "GetAssignedTripsRequestWithDowngrade"
    }
}
