/*
 * Wraps the driver app's calls to the courier-tracking panel API. Each request method first checks
 * isConfigured, then builds a URL under baseUrl and, for writes, a JSON body, and hands off to one
 * of the private get, put or post helpers. Those helpers attach the X-Driver-App-Ingest-Key header
 * and run the call synchronously on the shared OkHttpClient, which blocks the calling thread until
 * a response or timeout. They catch exceptions and report configuration, URL, HTTP and exception
 * failures as an ApiResult. Input lists are trimmed, de-duplicated and capped before sending, and
 * an empty list returns a successful result without any request.
 */
package pl.raldavik.driver.data.raldavik

import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.DriverErrorIngestPayload
import pl.raldavik.driver.util.DriverEnv

/**
 * The timeouts set here (15 s to connect, 20 s to read or write) bound how long each blocking call
 * can take before it surfaces as an exception-based ApiResult with status 0.
 */
class RaldavikApiClient(
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build(),
    private val json: Json =
        Json {
            /**
             * Lets the DTO serializers decode responses that carry fields they do not declare,
             * instead of failing the whole call.
             */
            ignoreUnknownKeys = true
            /**
             * Relaxes JSON syntax checks when decoding responses, so slightly malformed JSON from
             * the server can still decode.
             */
            isLenient = true
        },
    private val baseUrl: String = "https://panel.example",
    private val ingestKey: String = "",
) {
    /** Adres panelu i klucz z ustawień urządzenia (DriverEnv; puste = wartości domyślne). */
    constructor(store: SecureSessionStore) : this(
        baseUrl = DriverEnv.resolvePortalBaseUrl(store.portalBaseUrl),
        ingestKey = DriverEnv.resolveIngestKey(store.ingestKey),
    )

    // Both values must be non-blank, so a whitespace-only key counts as missing. When this is
    // false, every request method returns ok=false with status 0 before any network work.
    fun isConfigured(): Boolean = baseUrl.isNotBlank() && ingestKey.isNotBlank()

    /** Lista NG zidentyfikowanych adresów — `GET /courier-tracking/driver-geocode/misses` (guard X-Driver-App-Ingest-Key). */
    fun listGeocodeMisses(page: Int = 1, limit: Int = 20, q: String? = null): ApiResult<GeocodeCacheListResponse> {
        // Status 0 means the failure never reached the server. The helpers' catch blocks use the
        // same convention.
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        val base = "${baseUrl.trimEnd('/')}/courier-tracking/driver-geocode/misses".toHttpUrlOrNull()
            ?: return ApiResult(false, 0, error = "Nieprawidłowy URL API")
        val httpUrl = base.newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("limit", limit.toString())
            .apply {
                // A null or whitespace-only q is omitted entirely, and other values are trimmed,
                // so "  pizza " is sent as q=pizza.
                q?.trim()?.takeIf { it.isNotEmpty() }?.let { addQueryParameter("q", it) }
            }
            .build()
        return get(httpUrl.toString(), GeocodeCacheListResponse.serializer())
    }

    /** Ręczna / administracyjna pinezka — `PUT /courier-tracking/driver-geocode/by-address`. */
    fun upsertManualPin(
        address: String,
        lat: Double,
        lng: Double,
        staffId: String?,
        staffName: String?,
    ): ApiResult<JsonObject> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        val body =
            buildJsonObject {
                put("address", address.trim())
                put("lat", lat)
                put("lng", lng)
                // Blank staff fields are left out of the body rather than sent as empty strings.
                if (!staffId.isNullOrBlank()) put("staffId", staffId)
                if (!staffName.isNullOrBlank()) put("staffName", staffName)
            }
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver-geocode/by-address"
        // The put helper takes no serializer. On success it returns the response as a raw
        // JsonObject.
        return put(url, json.encodeToString(JsonObject.serializer(), body))
    }

    /** Geokodowanie adresów (maks. 50) — `POST /courier-tracking/driver-geocode/resolve`. */
    fun resolveGeocodeAddresses(addresses: List<String>): ApiResult<GeocodeResolveResponse> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        // Trimming happens before filtering and distinct, so [" A ", "A", "", "B"] becomes ["A",
        // "B"]. take(50) runs after distinct, so up to 50 unique addresses are sent.
        val clean = addresses.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(50)
        // No request is made here. The caller gets status 200 with an empty default response, so
        // this looks the same as a real 200 by status alone.
        if (clean.isEmpty()) return ApiResult(true, 200, GeocodeResolveResponse())
        val body =
            buildJsonObject {
                putJsonArray("addresses") {
                    clean.forEach { add(JsonPrimitive(it)) }
                }
            }
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver-geocode/resolve"
        return post(url, json.encodeToString(JsonObject.serializer(), body), GeocodeResolveResponse.serializer())
    }

    /**
     * Zmiana kierowcy — `GET /courier-tracking/driver/my-shift`.
     * Auth: X-Driver-App-Ingest-Key (bez Bearer).
     */
    fun getMyShift(
        staffId: String,
        date: String? = null,
        restaurantId: Long? = null,
    ): ApiResult<DriverMyShiftDto> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        val base = "${baseUrl.trimEnd('/')}/courier-tracking/driver/my-shift".toHttpUrlOrNull()
            ?: return ApiResult(false, 0, error = "Nieprawidłowy URL API")
        val httpUrl =
            base.newBuilder()
                .addQueryParameter("staffId", staffId)
                .apply {
                    if (!date.isNullOrBlank()) addQueryParameter("date", date)
                    // A null, zero or negative restaurantId is left out of the query. getRanking
                    // and createTip apply the same rule.
                    if (restaurantId != null && restaurantId > 0L) {
                        addQueryParameter("restaurantId", restaurantId.toString())
                    }
                }.build()
        return get(httpUrl.toString(), DriverMyShiftDto.serializer())
    }

    /**
     * Ranking kurierów lokalu — `GET /courier-tracking/driver/ranking`.
     * Auth: X-Driver-App-Ingest-Key.
     */
    fun getRanking(
        yearMonth: String? = null,
        restaurantId: Long? = null,
    ): ApiResult<DriverRankingDto> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        val base = "${baseUrl.trimEnd('/')}/courier-tracking/driver/ranking".toHttpUrlOrNull()
            ?: return ApiResult(false, 0, error = "Nieprawidłowy URL API")
        val httpUrl =
            base.newBuilder()
                .apply {
                    // Both filters are optional. If neither is given, the request goes to the bare
                    // path with no query string.
                    if (!yearMonth.isNullOrBlank()) addQueryParameter("yearMonth", yearMonth)
                    if (restaurantId != null && restaurantId > 0L) {
                        addQueryParameter("restaurantId", restaurantId.toString())
                    }
                }.build()
        return get(httpUrl.toString(), DriverRankingDto.serializer())
    }

    /** Wskazówki po adresie — `GET /courier-tracking/driver/tips?address=`. */
    fun listTips(addresses: List<String>): ApiResult<DriverTipsResponse> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        // Unlike the POST endpoints, this list has no cap, so every unique address ends up in the
        // URL.
        val clean = addresses.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (clean.isEmpty()) return ApiResult(true, 200, DriverTipsResponse())
        val base = "${baseUrl.trimEnd('/')}/courier-tracking/driver/tips".toHttpUrlOrNull()
            ?: return ApiResult(false, 0, error = "Nieprawidłowy URL API")
        val httpUrl =
            base.newBuilder()
                .apply {
                    // ["A"] is sent as ?address=A, while ["A", "B"] is sent as
                    // ?addresses=A&addresses=B.
                    if (clean.size == 1) {
                        addQueryParameter("address", clean.first())
                    } else {
                        // One parameter per address, as addresses hold commas themselves.
                        clean.forEach { addQueryParameter("addresses", it) }
                    }
                }.build()
        return get(httpUrl.toString(), DriverTipsResponse.serializer())
    }

    /** Dodaj wskazówkę — `POST /courier-tracking/driver/tips`. */
    fun createTip(
        address: String,
        body: String,
        staffId: String,
        staffName: String?,
        phone: String?,
        restaurantId: Long?,
    ): ApiResult<JsonObject> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        val payload =
            buildJsonObject {
                put("address", address.trim())
                put("body", body.trim())
                put("staffId", staffId)
                if (!staffName.isNullOrBlank()) put("staffName", staffName)
                if (!phone.isNullOrBlank()) put("phone", phone)
                // restaurantId is sent as a JSON number, and only when it is positive.
                if (restaurantId != null && restaurantId > 0L) put("restaurantId", restaurantId)
            }
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver/tips"
        return post(url, json.encodeToString(JsonObject.serializer(), payload), JsonObject.serializer())
    }

    /** Lista dań — POST /courier-tracking/driver/order-items */
    fun fetchOrderItems(orderIds: List<Long>): ApiResult<Map<Long, JsonObject>> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        // Non-positive IDs are dropped and the first 30 unique IDs are kept, so [5, 0, 5, -1, 7]
        // becomes [5, 7].
        val clean = orderIds.filter { it > 0L }.distinct().take(30)
        if (clean.isEmpty()) return ApiResult(true, 200, emptyMap())
        val body =
            buildJsonObject {
                putJsonArray("orderIds") {
                    clean.forEach { add(JsonPrimitive(it)) }
                }
            }
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver/order-items"
        val result = post(url, json.encodeToString(JsonObject.serializer(), body), JsonObject.serializer())
        // The failure is rebuilt because ApiResult's type parameter changes from JsonObject to
        // Map. The status and message carry over unchanged.
        if (!result.ok) return ApiResult(false, result.httpStatus, error = result.error)
        // A successful call can still yield an empty map if no order in the response has a
        // non-empty item list.
        return ApiResult(true, result.httpStatus, parseOrderItemSnapshots(result.body))
    }

    /** Resolve kodów QR zamówień — POST /courier-tracking/driver/resolve-order-qr */
    fun resolveOrderQr(codes: List<String>): ApiResult<ResolveOrderQrResponse> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        // QR codes are trimmed, de-duplicated and capped at 20 before sending.
        val clean = codes.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(20)
        if (clean.isEmpty()) return ApiResult(true, 200, ResolveOrderQrResponse())
        val body =
            buildJsonObject {
                putJsonArray("codes") {
                    clean.forEach { add(JsonPrimitive(it)) }
                }
            }
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver/resolve-order-qr"
        return post(url, json.encodeToString(JsonObject.serializer(), body), ResolveOrderQrResponse.serializer())
    }

    /** Paczka zgłoszeń błędów aplikacji — POST /courier-tracking/driver/errors */
    fun ingestDriverErrors(payload: DriverErrorIngestPayload): ApiResult<JsonObject> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver/errors"
        return post(url, json.encodeToString(DriverErrorIngestPayload.serializer(), payload), JsonObject.serializer())
    }

    /** Sesja skojarzona z tym urządzeniem — POST /courier-tracking/driver/device-relink */
    fun deviceRelink(deviceId: String): ApiResult<DeviceRelinkResponse> {
        if (!isConfigured()) return ApiResult(false, 0, error = "API nie skonfigurowane")
        // deviceId is sent exactly as passed, with no trimming or blank check.
        val body = buildJsonObject { put("deviceId", deviceId) }
        val url = "${baseUrl.trimEnd('/')}/courier-tracking/driver/device-relink"
        return post(url, json.encodeToString(JsonObject.serializer(), body), DeviceRelinkResponse.serializer())
    }

    companion object {
        /**
         * This media type is attached to every put and post request body.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /** Mapuje zamówienia z niepustą listą pozycji: orderId → { orderId, items }. */
    internal fun parseOrderItemSnapshots(body: JsonObject?): Map<Long, JsonObject> {
        // A null body, or one without an "orders" key, gives an empty map.
        if (body == null) return emptyMap()
        val arr = body["orders"]?.jsonArray ?: return emptyMap()
        val map = mutableMapOf<Long, JsonObject>()
        for (el in arr) {
            val obj = el.jsonObject
            // longOrNull reads the primitive's content, so both 12 and "12" give 12. Entries
            // without a readable orderId are skipped.
            val oid = obj["orderId"]?.jsonPrimitive?.longOrNull ?: continue
            // The safe cast skips entries whose items field is missing or is not an array.
            val items = obj["items"] as? JsonArray ?: continue
            // Only orders with at least one item are kept. If an orderId repeats, the later entry
            // overwrites the earlier one in the map.
            if (items.isEmpty()) continue
            // The rebuilt object keeps only orderId and items, so any other fields of the order
            // entry are dropped.
            map[oid] = buildJsonObject {
                put("orderId", oid)
                put("items", items)
            }
        }
        return map
    }

    // ok is true only for a 2xx response whose body decoded. httpStatus is 0 when no response was
    // obtained. error holds the server's response text or a fallback message.
    data class ApiResult<T>(
        val ok: Boolean,
        val httpStatus: Int,
        val body: T? = null,
        val error: String? = null,
    )

    // Shared GET flow. It sends the ingest key as a header, reads the whole body as text, then
    // branches on whether the status is 2xx.
    private inline fun <T> get(url: String, serializer: KSerializer<T>): ApiResult<T> {
        val req =
            Request.Builder()
                .url(url)
                .get()
                .header("X-Driver-App-Ingest-Key", ingestKey)
                .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // For non-2xx responses, the response text becomes the error. An empty body falls
                // back to a message like "HTTP 404".
                if (!resp.isSuccessful) {
                    ApiResult(false, resp.code, error = text.ifBlank { "HTTP ${resp.code}" })
                } else {
                    // decodeFromString throws on JSON that does not match the serializer. The
                    // catch below turns that into ok=false with status 0, so the real response
                    // code is not kept.
                    ApiResult(true, resp.code, body = json.decodeFromString(serializer, text))
                }
            }
        } catch (e: Exception) {
            // Connection failures, timeouts and decoding exceptions all end here. "Błąd sieci" is
            // used when the exception has no message.
            ApiResult(false, 0, error = e.message ?: "Błąd sieci")
        }
    }

    // PUT variant used by upsertManualPin. Instead of decoding into a DTO, it parses the response
    // as a generic JSON element.
    private fun put(url: String, body: String): ApiResult<JsonObject> {
        val req =
            Request.Builder()
                .url(url)
                .put(body.toRequestBody(JSON))
                .header("Content-Type", "application/json")
                .header("X-Driver-App-Ingest-Key", ingestKey)
                .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    ApiResult(false, resp.code, error = text.ifBlank { "HTTP ${resp.code}" })
                } else {
                    // The safe cast means a 2xx response with valid JSON that is not an object
                    // gives ok=true with a null body.
                    val elem = json.parseToJsonElement(text) as? JsonObject
                    ApiResult(true, resp.code, body = elem)
                }
            }
        } catch (e: Exception) {
            ApiResult(false, 0, error = e.message ?: "Błąd sieci")
        }
    }

    // Same flow as get, but it sends the given JSON string as the POST body and decodes a 2xx
    // response with the supplied serializer.
    private inline fun <T> post(url: String, body: String, serializer: KSerializer<T>): ApiResult<T> {
        val req =
            Request.Builder()
                .url(url)
                .post(body.toRequestBody(JSON))
                .header("Content-Type", "application/json")
                .header("X-Driver-App-Ingest-Key", ingestKey)
                .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    ApiResult(false, resp.code, error = text.ifBlank { "HTTP ${resp.code}" })
                } else {
                    ApiResult(true, resp.code, body = json.decodeFromString(serializer, text))
                }
            }
        } catch (e: Exception) {
            ApiResult(false, 0, error = e.message ?: "Błąd sieci")
        }
    }
}
