// Stand-in for the courier panel as the app's RaldavikApiClient, UpdateManager and DriverErrorReporter reach it:
// the /courier-tracking endpoints (guarded by the X-Driver-App-Ingest-Key header the server was started with),
// /driver-app/version.json and the APK it names. Served by okhttp's MockWebServer; answers come from StubState.
package pl.raldavik.driver.stubs

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class PanelStub(private val state: StubState) : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, j("error" to "Bad request"))
        val path = url.encodedPath
        val route = "${request.method} $path"
        if (route == "GET /driver-app/version.json") {
            return json(200, state.versionManifest("http://" + (request.getHeader("Host") ?: "${url.host}:${url.port}")))
        }
        Regex("GET /driver-app/driver-(\\d+)\\.apk").matchEntire(route)?.let { m ->
            val bytes = state.apkBytes(m.groupValues[1].toInt()).let { if (state.corruptApk) it + 0.toByte() else it }
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(bytes))
        }
        if (!path.startsWith("/courier-tracking/")) return json(404, j("error" to "Not found"))
        if (request.getHeader("X-Driver-App-Ingest-Key") != state.ingestKey) return json(401, j("error" to "Invalid ingest key"))
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        fun q(name: String) = url.queryParameter(name)?.takeIf { it.isNotBlank() }
        fun strings(k: String) = body.a(k).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        return when (route) {
            "GET /courier-tracking/driver-geocode/misses" ->
                json(200, state.geocodeMisses(q("page")?.toIntOrNull() ?: 1, q("limit")?.toIntOrNull() ?: 20, q("q")))
            "PUT /courier-tracking/driver-geocode/by-address" -> {
                val address = body.s("address")?.takeIf { it.isNotBlank() }
                val lat = body.d("lat")?.takeIf { it in -90.0..90.0 }
                val lng = body.d("lng")?.takeIf { it in -180.0..180.0 }
                if (address == null || lat == null || lng == null) json(400, j("error" to "address, lat and lng are required"))
                else json(200, state.upsertPin(address, lat, lng, body.s("staffId"), body.s("staffName")))
            }
            "POST /courier-tracking/driver-geocode/resolve" -> json(200, state.resolveAddresses(strings("addresses").take(50)))
            "GET /courier-tracking/driver/my-shift" -> {
                val staffId = q("staffId")?.toLongOrNull() ?: return json(400, j("error" to "staffId is required"))
                val date = q("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: return json(400, j("error" to "Bad date")) }
                state.myShift(staffId, date ?: LocalDate.now(java.time.ZoneId.of("Europe/Warsaw")))
                    ?.let { json(200, it) } ?: json(404, j("error" to "Staff not found"))
            }
            "GET /courier-tracking/driver/ranking" -> {
                val month = q("yearMonth")?.let { runCatching { YearMonth.parse(it) }.getOrNull() ?: return json(400, j("error" to "Bad yearMonth")) }
                json(200, state.ranking(month ?: YearMonth.now(java.time.ZoneId.of("Europe/Warsaw")), q("restaurantId")?.toLongOrNull()))
            }
            "GET /courier-tracking/driver/tips" -> {
                val addresses = q("address")?.let { listOf(it) } ?: url.queryParameterValues("addresses").mapNotNull { it?.trim()?.takeIf { a -> a.isNotEmpty() } }
                json(200, state.tipsFor(addresses))
            }
            "POST /courier-tracking/driver/tips" -> {
                val address = body.s("address")?.takeIf { it.isNotBlank() }
                val text = body.s("body")?.takeIf { it.isNotBlank() }
                val staffId = body.s("staffId")?.takeIf { it.isNotBlank() }
                if (address == null || text == null || staffId == null) json(400, j("error" to "address, body and staffId are required"))
                else json(200, j("ok" to true, "tip" to state.addTip(address, text, staffId, body.s("staffName"), body.s("phone"), body.l("restaurantId"))))
            }
            "POST /courier-tracking/driver/order-items" ->
                json(200, state.orderItems(body.a("orderIds").orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull }.take(30)))
            "POST /courier-tracking/driver/resolve-order-qr" -> json(200, state.resolveQr(strings("codes").take(20)))
            "POST /courier-tracking/driver/errors" -> {
                val events = body["events"] as? JsonArray
                if (events == null || !state.ingest(events)) json(400, j("error" to "events[] with category, severity, fingerprint and message required"))
                else json(200, j("ok" to true, "accepted" to events.size))
            }
            "POST /courier-tracking/driver/device-relink" -> {
                val deviceId = body.s("deviceId")?.takeIf { it.isNotBlank() } ?: return json(400, j("ok" to false, "error" to "deviceId is required"))
                state.relink(deviceId)?.let { json(200, it) }
                    ?: json(404, j("ok" to false, "error" to "Brak sesji na tym urządzeniu"))
            }
            else -> json(404, j("error" to "Not found"))
        }
    }

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
