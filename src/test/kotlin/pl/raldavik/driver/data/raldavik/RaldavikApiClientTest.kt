/*
 * Runs RaldavikApiClient over HTTP against StubServers, with pointAppAt setting up a
 * SecureSessionStore for the Robolectric application to reach the servers. Each call returns a
 * result carrying body, ok, httpStatus or error, and the tests check those fields rather than
 * catching exceptions. api is a getter, so each use builds a new client from the current store,
 * which lets a test change the ingest key between calls. The servers start when the test instance
 * is built and stop after each test.
 */
package pl.raldavik.driver.data.raldavik

import android.app.Application
import java.util.UUID
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.pointAppAt
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RaldavikApiClientTest {
    private val servers = StubServers().start()
    private lateinit var store: SecureSessionStore
    private val api get() = RaldavikApiClient(store)

    @Before fun setUp() {
        store = servers.pointAppAt(RuntimeEnvironment.getApplication())
    }

    @After fun stop() = servers.stop()

    @Test fun missesArePagedAndSearchedAndAPinnedAddressResolvesManually() {
        // The query " leśna " is trimmed and still matches "Leśna"; page 2 of 2 holds the last two
        // misses.
        val page2 = api.listGeocodeMisses(page = 2, q = " leśna ").body!!
        assertEquals(listOf("Leśna 21", "Leśna 22"), page2.data.map { it.addressRaw })
        assertEquals(2 to 2, page2.pagination.page to page2.pagination.totalPages)

        // Pinning Leśna 22 by hand makes it resolve with source "manual", while Leśna 21 stays
        // unresolved with all three fields null; results keep the order of the addresses sent.
        assertTrue(api.upsertManualPin("Leśna 22", 52.75, 23.6, "101", "Jan Kowalski").ok)
        val r = api.resolveGeocodeAddresses(listOf("Leśna 22", "Leśna 21")).body!!.results
        assertEquals(listOf(Triple(52.75, 23.6, "manual"), Triple(null, null, null)), r.map { Triple(it.lat, it.lng, it.source) })
        // The pinned address also leaves the list of misses.
        assertEquals(listOf("Leśna 21"), api.listGeocodeMisses(page = 2, q = "Leśna").body!!.data.map { it.addressRaw })
    }

    @Test fun shiftAndRankingCountTodaysDeliveries() {
        val shift = api.getMyShift("101").body!!
        // Driver 101 has one delivery today worth 10.0 points; the ranking puts 102, with two
        // deliveries, first.
        assertEquals(1 to 10.0, shift.deliveredCount to shift.pointsToday)
        val entries = api.getRanking().body!!.entries
        assertEquals(listOf(Triple(1, "102", 2), Triple(2, "101", 1)), entries.map { Triple(it.rank, it.staffId, it.deliveredCount) })
    }

    @Test fun anAddedTipIsListedForItsAddress() {
        // Addresses hold commas themselves, so each is sent whole.
        assertTrue(api.createTip("Parkowa 2, Hajnówka", " Wejście od podwórza ", "101", "Jan Kowalski", null, 31).ok)
        // Groups come back in the order of the addresses asked for, each with its own tips.
        val groups = api.listTips(listOf("Parkowa 2, Hajnówka", "Lipowa 3/9B")).body!!.groups
        assertEquals(listOf("Parkowa 2, Hajnówka" to "Wejście od podwórza", "Lipowa 3/9B" to "Domofon nie działa, dzwonić do klienta."),
            groups.map { it.address to it.tips.single().body })
        assertEquals("Jan Kowalski", groups[0].tips[0].authorName)
    }

    @Test fun orderItemsAndQrCodesComeFromTheOrders() {
        // Unknown order 9999 is simply left out of the map, and the call still succeeds.
        val items = api.fetchOrderItems(listOf(9003, 9999)).body!!
        assertEquals(setOf(9003L), items.keys)
        assertEquals("Spaghetti Carbonara", items[9003]!!["items"]!!.jsonArray[0].jsonObject["name"]!!.jsonPrimitive.content)

        val page = "https://qr.invalid/zamowienie/pokaz/"
        // The known code resolves to order 9001 with short id A12, while a random one fails alone
        // with error not_found inside a successful batch.
        val qr = api.resolveOrderQr(listOf(page + "0b7e4f52-3c1a-4d8e-9f20-6a5b1c2d3e01", page + UUID.randomUUID())).body!!.results
        assertEquals(listOf(Triple(true, 9001L, "A12"), Triple(false, null, null)), qr.map { Triple(it.ok, it.orderId, it.shortId) })
        assertEquals("not_found", qr[1].error)
    }

    @Test fun anErrorReportReachesThePanelSanitized() {
        // The reporter is a shared instance, so the test points its api at this client;
        // flushImmediately sends the batch at once for the servers to record.
        val reporter = DriverErrorReporter.get().also { it.api = api }
        val ctx = DriverErrorSanitizer.buildContext(mapOf("bodySnippet" to """{"phone":"+48 600 123 456"}"""))
        reporter.report("panel", "error", "upload failed token=abc123", "t_panel_e2e", ctx, flushImmediately = true)
        // Events arrive in batches, and the fingerprint picks out this test's one.
        val event = servers.state.errorBatches.flatMap { it["events"]!!.jsonArray }.map { it.jsonObject }
            .single { it["fingerprint"]!!.jsonPrimitive.content == "t_panel_e2e" }
        // The value after token= and the phone number in the context snippet are both masked as
        // *** before upload.
        assertEquals("upload failed token=***", event["message"]!!.jsonPrimitive.content)
        assertEquals("""{"phone":"***"}""", event["context"]!!.jsonObject["bodySnippet"]!!.jsonPrimitive.content)
    }

    @Test fun aWrongKeyIsRefusedAndNoKeyMeansNotConfigured() {
        // A wrong key is sent and refused with HTTP 401, while a null key stops the client before
        // sending, giving the error "API nie skonfigurowane".
        store.ingestKey = "wrong-key"
        assertEquals(401, api.getRanking().httpStatus)
        store.ingestKey = null
        assertEquals("API nie skonfigurowane", api.listTips(listOf("Parkowa 2")).error)
    }
}
