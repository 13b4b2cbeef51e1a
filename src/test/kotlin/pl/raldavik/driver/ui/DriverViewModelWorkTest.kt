/*
 * Drives duty, trip and job changes through the view model and checks both the server's records
 * and the session it shows. Changes pass through pendingMutations, so settled() waits for that
 * queue to drain as well as for the expected state. Covers duty on and off, and a full trip with
 * delivered and not-delivered jobs and an SMS. Also covers offline changes replayed once the
 * network is validated again, and trips built from scanned QR codes.
 */
package pl.raldavik.driver.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.loopUntil
import pl.raldavik.driver.stubs.j
import pl.raldavik.driver.stubs.l
import pl.raldavik.driver.stubs.o
import pl.raldavik.driver.stubs.phoneSim
import pl.raldavik.driver.stubs.s
import pl.raldavik.driver.ui.DriverViewModelLogic.QrScanItemStatus
import pl.raldavik.driver.util.NotDeliveredReason

@RunWith(RobolectricTestRunner::class)
class DriverViewModelWorkTest : LoggedInViewModelTest() {
    private fun trip(id: String) = vm.session.value.myTrips.find { it.id == id }
    private fun job(id: String) = vm.session.value.myTrips.flatMap { it.jobs }.find { it.id == id }
    /**
     * Unlike trip and job, which return null when absent, these fail with a NullPointerException.
     */
    private fun serverTrip(id: Long) = servers.state.trips[id]!!
    private fun serverJob(id: Long) = servers.state.jobs[id]!!
    private fun onDuty() = servers.state.staff[101L]!!.s("onDuty")

    /** Waits until [done] holds with nothing left in the queue, so the session shows what the server sent back. */
    private fun settled(done: () -> Boolean) = loopUntil { vm.pendingMutations.value.isEmpty() && done() }

    @Test fun dutyOnAndOffReachTheServer() {
        vm.startDuty()
        // The server's own echo is in before the stop: an echo of "on" after it counts as drift and keeps duty on.
        settled { onDuty() == "true" && vm.session.value.onDuty && DriverSessionService.instance!!.baseDelivery.serverOnDuty }
        vm.stopDuty()
        settled { onDuty() == "false" && !vm.session.value.onDuty }
    }

    @Test fun tripsAndJobsRunToTheEndOnTheServerAndInTheSession() {
        vm.assignJobsToMe(listOf("7002", "7003"))
        // Assigning is refused at once while trip 501 is not finished, and the message is placed
        // in loginError.
        assertEquals("Zakończ bieżący kurs przed utworzeniem nowego", vm.loginError.value)
        vm.startTrip("501")
        settled { serverTrip(501).s("status") == "InProgress" && trip("501")!!.isInProgress }
        vm.markDelivered("7001")
        // Marking 7001 delivered is enough for trip 501 to reach Finished; the test never calls
        // finishTrip for it.
        settled { serverTrip(501).s("status") == "Finished" && trip("501")!!.isFinished && job("7001")!!.isDelivered }
        assertEquals("Delivered", serverJob(7001).s("status"))

        vm.assignJobsToMe(listOf("7002", "7003"))
        // The new trip itself, not only its jobs, is in the session before it can be started.
        settled { serverJob(7003).l("tripId")?.let { trip("$it") } != null && job("7003") != null }
        val newTrip = serverJob(7003).l("tripId")!!
        // Both jobs land on the same newly created trip.
        assertEquals(newTrip, serverJob(7002).l("tripId"))
        vm.startTrip("$newTrip")
        settled { trip("$newTrip")!!.isInProgress }
        vm.markNotDelivered("7002", NotDeliveredReason.NOT_HOME, sendSms = true)
        settled { serverJob(7002).s("status") == "NotDelivered" && job("7002")!!.isFinished }
        assertEquals(NotDeliveredReason.NOT_HOME.reasonLabel, serverJob(7002).o("failureReason")!!.s("reason"))
        val sms = shadowOf(phoneSim(app)).lastSentMultipartTextMessageParams
        assertEquals("+48511444555", sms.destinationAddress)
        // The parts are joined because the message is sent as multipart text.
        assertEquals(NotDeliveredReason.NOT_HOME.smsBody, sms.parts.joinToString(""))
        vm.finishTrip("$newTrip")
        settled { serverTrip(newTrip).s("status") == "Finished" && trip("$newTrip")!!.isFinished }
    }

    @Test fun workDoneOfflineStaysPendingAndReplaysOnline() {
        network(validated = false)
        vm.assignTripToMe("502")
        vm.startTrip("501")
        // Both changes are held as pending while the network is not validated. The session already
        // shows them, and the server is unchanged.
        loopUntil { vm.pendingMutations.value.size == 2 }
        assertTrue(trip("501")!!.isInProgress && trip("502") != null)
        assertEquals("Awaiting", serverTrip(501).s("status"))
        assertEquals(null, serverTrip(502).l("driverId"))

        network(validated = true)
        settled { serverTrip(501).s("status") == "InProgress" && serverTrip(502).l("driverId") == 101L && trip("502") != null }
    }

    @Test fun scannedQrCodesResolveAndTheKnownOrderBecomesATrip() {
        // Sends InProgress, then Finished, for trip 501 directly to the server as staff 101. The
        // trip is thus finished without the view model; an unfinished trip would otherwise make
        // assigning refuse.
        listOf("InProgress", "Finished").forEach { servers.state.rpc("ChangeTripStatusRequest", j("tripId" to 501, "tripStatus" to it), 101) }
        loopUntil { trip("501")!!.isFinished }
        vm.onOrderQrScanned("2d9a6b74-5e3c-4fa0-b142-8c7d3e4f5a03")
        vm.onOrderQrScanned("9f8e7d6c-5b4a-4c3d-8e2f-1a0b9c8d7e6f")
        loopUntil { vm.qrScannedOrders.value.none { it.status == QrScanItemStatus.Resolving } }
        // The first code resolves to job 7003, and the second fails with no job.
        assertEquals(listOf(QrScanItemStatus.Ready to "7003", QrScanItemStatus.Error to null), vm.qrScannedOrders.value.map { it.status to it.jobId })
        vm.createTripFromScannedQrOrders()
        // Creating the trip clears the scanned list at once.
        assertTrue(vm.qrScannedOrders.value.isEmpty())
        settled { serverJob(7003).l("tripId") != null && job("7003") != null }
    }
}
