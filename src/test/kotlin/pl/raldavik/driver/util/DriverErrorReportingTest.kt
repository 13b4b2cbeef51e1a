/*
 * Checks the sanitizer's masking of secrets and personal data, then drives the reporter from
 * DriverErrorReporter.get() against a MockWebServer and reads the single batch it posts.
 */
package pl.raldavik.driver.util

import android.app.Application
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DriverErrorReportingTest {
    @Test
    fun contextAndMessagesLoseSecretsAndPersonalData() {
        val ctx = DriverErrorSanitizer.buildContext(
            mapOf("bodySnippet" to """{"authToken":"abc123","phone":"+48 600 123 456"}""", "stackTop" to null, "orderId" to "42"),
        )
        // The null stackTop entry is dropped; in the body snippet the token and phone values are
        // masked while their keys stay.
        assertEquals(setOf("bodySnippet", "orderId"), ctx.keys)
        assertEquals("""{"authToken":"***","phone":"***"}""", ctx["bodySnippet"]!!.jsonPrimitive.content)
        assertEquals("42", ctx["orderId"]!!.jsonPrimitive.content)
        // The quoted token value and the e-mail address are both masked.
        assertEquals("auth Token token=*** for ***", DriverErrorSanitizer.sanitizeMessage("""auth Token token="s3cr3t" for jan@example.com"""))
        // Messages are cut to 1000 characters.
        assertEquals(1000, DriverErrorSanitizer.sanitizeMessage("x".repeat(5000)).length)
    }

    @Test
    fun reportsGoOutAsOneBatchWithSessionContextThrottledPerFingerprint() {
        val server = MockWebServer()
        // Every request gets an empty JSON object back, whatever its path.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        }
        server.start()
        val reporter = DriverErrorReporter.get()
        // The api and session context are set directly, so the batch goes to the mock server
        // carrying staff, account and connection.
        reporter.api = RaldavikApiClient(baseUrl = server.url("/").toString(), ingestKey = "k1")
        reporter.setSessionContext(DriverErrorSessionContext(staffId = 5, staffName = "Jan", accountId = 9, connection = ConnectionState.Online))
        // Same fingerprint twice: the second report is throttled, leaving one t_print event.
        reporter.report("fiscal", "warn", "Posnet print failed", "t_print", DriverErrorSanitizer.buildContext(mapOf("orderId" to "1")))
        reporter.report("fiscal", "warn", "Posnet print failed again", "t_print")
        // bypassThrottle lets both t_ws reports through although they share a fingerprint.
        reporter.report("repos_ws", "error", "rejected token=abc", "t_ws", bypassThrottle = true)
        reporter.report("repos_ws", "error", "rejected", "t_ws", bypassThrottle = true, includeBreadcrumbs = true)
        reporter.flush()

        // One request carries all the events, so flush sends them as a single batch.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        server.shutdown()
        assertEquals("/courier-tracking/driver/errors", request.path)
        assertEquals("k1", request.getHeader("X-Driver-App-Ingest-Key"))
        val events = Json.parseToJsonElement(request.body.readUtf8()).jsonObject["events"]!!.jsonArray
            .map { it.jsonObject }.filter { it["fingerprint"]!!.jsonPrimitive.content.startsWith("t_") }
        // Only events whose fingerprint starts with t_ are compared, so any other events in the
        // batch don't affect the check.
        assertEquals(listOf("t_print", "t_ws", "t_ws"), events.map { it["fingerprint"]!!.jsonPrimitive.content })
        val first = events[0]
        assertEquals("5", first["staffId"]!!.jsonPrimitive.content)
        assertEquals(9, first["accountId"]!!.jsonPrimitive.content.toInt())
        val ctx = first["context"] as JsonObject
        assertEquals("1", ctx["orderId"]!!.jsonPrimitive.content)
        // The session's connection state is merged into the event context beside the given
        // orderId.
        assertEquals("Online", ctx["connection"]!!.jsonPrimitive.content)
        assertEquals("rejected token=***", events[1]["message"]!!.jsonPrimitive.content)
        // includeBreadcrumbs adds a non-empty breadcrumbs array to that event's context.
        assertFalse((events[2]["context"] as JsonObject)["breadcrumbs"]!!.jsonArray.isEmpty())
    }
}
