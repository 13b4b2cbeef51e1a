/*
 * Runs DriverSessionService under Robolectric against StubServers, with ShadowLocationServices and
 * FusedLocationStandIn in place of the Google location client so location requests and positions
 * can be driven by hand. Each test stores a session for staff 101 with a token the servers issued,
 * starts the service through a ServiceController and waits until the shared liveSnapshot reports
 * Online. Results are read through the service's static liveSnapshot, instance and
 * mutationFailures, and through the servers' recorded state. Controllers collect in running and
 * are destroyed after each test before the servers stop.
 */
package pl.raldavik.driver.service

import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.phoneNetwork
import pl.raldavik.driver.stubs.pointAppAt
import stubs.location.FusedLocationStandIn
import stubs.location.ShadowLocationServices

@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowLocationServices::class],
    instrumentedPackages = ["com.google.android.gms.location"],
)
class DriverSessionServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = StubServers().start()
    private lateinit var token: String

    @Before fun session() {
        // requests is shared static state, so it is cleared before each test.
        FusedLocationStandIn.requests.clear()
        // The token is issued by the servers for staff 101, so a test can later revoke it there.
        token = servers.state.issueToken(101)
        servers.pointAppAt(app).apply {
            persistAuthSession(token, staffId = 101, staffName = "Jan Kowalski", accountId = 7)
        }
    }

    /**
     * Every started controller is pushed here, and a test that restarts the service removes the
     * first one itself.
     */
    private val running = ArrayDeque<ServiceController<DriverSessionService>>()

    @After fun stop() {
        while (running.isNotEmpty()) running.removeFirst().destroy()
        servers.stop()
    }

    private fun startService(): DriverSessionService {
        // create() runs onCreate, and waiting for Online makes sure the session has connected
        // before the test acts on it.
        val service = Robolectric.buildService(DriverSessionService::class.java).create().also { running += it }.get()
        loopUntil { DriverSessionService.liveSnapshot.value.connection == ConnectionState.Online }
        return service
    }

    @Test fun startsInForegroundAndShowsLiveTripsAndNewDeliveries() {
        val service = startService()
        // The service is in the foreground with notification id 1001 on the session channel.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(DriverNotifications.CHANNEL_SESSION, shadowOf(service).lastForegroundNotification.channelId)
        // Trip 501 and unassigned job 7003 come from the servers' starting data.
        loopUntil { DriverSessionService.liveSnapshot.value.myTrips.any { it.id == "501" } }
        assertTrue(DriverSessionService.liveSnapshot.value.unassignedJobs.any { it.id == "7003" })

        val destination = buildJsonObject { put("street", "Nowa"); put("streetNumber", "5"); put("city", "Hajnówka") }
        val items = JsonArray(listOf(buildJsonObject { put("name", "Lasagne"); put("quantity", 1); put("price", 31.0) }))
        // A new order with a job is added on the servers while the service runs; the service must
        // notice it and post a new-delivery notification whose text holds the street and number.
        servers.state.addOrderWithJob(items, destination)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        loopUntil { notifications.getNotification(DriverNotifications.NEW_DELIVERY_NOTIFICATION_ID) != null }
        val alert = notifications.getNotification(DriverNotifications.NEW_DELIVERY_NOTIFICATION_ID)
        assertEquals(DriverNotifications.CHANNEL_NEW_DELIVERY, alert.channelId)
        assertTrue(alert.extras.getString("android.text").orEmpty().contains("Nowa 5"))
    }

    @Test fun authFailureClearsTheSessionAndStopsTheService() {
        val service = startService()
        servers.state.revokeToken(token)
        loopUntil { shadowOf(service).isStoppedBySelf }
        assertNull(SecureSessionStore(app).authToken)
        assertEquals(ConnectionState.Offline, DriverSessionService.liveSnapshot.value.connection)
    }

    @Test fun offlineMutationSurvivesANewQueueAndReplaysOnlineWhileARefusedOneIsDropped() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The network is reported as not validated, so the mutation is queued instead of sent.
        phoneNetwork(app, validated = false)
        startService().enqueueMutation(MutationAction.AssignTrip(tripId = "502"))
        loopUntil { DriverSessionService.instance!!.mutationQueue().pending.value.size == 1 }
        // Destroying the first service and starting a new one checks that the pending queue was
        // saved and loaded again.
        running.removeFirst().destroy()

        val service = startService()
        assertEquals(listOf("502"), service.mutationQueue().pending.value.map { (it as MutationAction.AssignTrip).tripId })
        val failures = mutableListOf<String>()
        // Failures are collected on the main dispatcher, keeping only the message part of each
        // pair.
        DriverSessionService.mutationFailures.onEach { failures += it.second }.launchIn(CoroutineScope(Dispatchers.Main))
        service.enqueueMutation(MutationAction.ChangeTripStatus(tripId = "503", tripStatus = "InProgress"))
        phoneNetwork(app, validated = true)
        // The test calls onAvailable on every registered callback by hand to make the service
        // replay its queue.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        loopUntil { service.mutationQueue().pending.value.isEmpty() }
        // The assignment of trip 502 reached the servers, while the status change for 503 was
        // refused, reported once as TripAssignedFailure and still removed from the queue.
        assertEquals(101L, servers.state.trips[502L]!!["driverId"].let { (it as JsonPrimitive).content.toLong() })
        assertEquals(listOf("Operacja nieudana: TripAssignedFailure"), failures)
    }

    @Test fun uploadsLocationFixesAndPausesOnTheServersNotRequiredAnswer() {
        startService()
        FusedLocationStandIn.deliver(FusedLocationStandIn.fix(52.7431, 23.5812))
        // The upload carries staff id 101 from the stored session.
        loopUntil { servers.state.locations.size == 1 }
        assertEquals(101L, (servers.state.locations[0]["staffId"] as JsonPrimitive).content.toLong())

        // From here on the servers answer location uploads with status 285, after which the
        // service is expected to drop its location requests.
        servers.state.locationStatus = 285
        // Fixes that come while an upload is still in flight are dropped, so fixes keep coming as on a device.
        loopUntil { FusedLocationStandIn.deliver(FusedLocationStandIn.fix(52.7440, 23.5820)); FusedLocationStandIn.requests.isEmpty() }
        // An upload still in flight may get the same answer and start the pause again: let it land first.
        Thread.sleep(500)
        // Runs whatever the last upload left on the main looper, so the pause starts from this
        // point.
        shadowOf(Looper.getMainLooper()).idle()
        // Five minutes on, the pause still holds and no location requests are registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(FusedLocationStandIn.requests.isEmpty())
        // After eleven minutes in all the requests are back, so the pause ends after five minutes
        // and by eleven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertFalse(FusedLocationStandIn.requests.isEmpty())
    }
}
