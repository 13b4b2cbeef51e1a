/*
 * Runs fiscal work through the view model with a printer on local port 6666. Covers a job's
 * receipt, cancelling and dismissing progress, the printer connection test, and listing, selecting
 * and deleting printers on the test servers.
 */
package pl.raldavik.driver.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.raldavik.driver.service.loopUntil
import pl.raldavik.driver.stubs.o
import pl.raldavik.driver.stubs.s
import stubs.posnet.PosnetPrinterStandIn

@RunWith(RobolectricTestRunner::class)
class DriverViewModelFiscalTest : LoggedInViewModelTest() {
    private val printer = PosnetPrinterStandIn(6666).start()

    @After fun closePrinter() = printer.close()

    /**
     * Looks the job up in assigned trips, unassigned trips and unassigned jobs; first() throws if
     * the id is in none of them.
     */
    private fun job(id: String) = vm.session.value.let { s -> (s.myTrips + s.unassignedTrips).flatMap { it.jobs } + s.unassignedJobs }.first { it.id == id }
    private fun progress() = vm.session.value.fiscalProgress

    @Test fun receiptForAJobPrintsAndCancelOrDismissClearTheProgress() {
        vm.enqueueFiscalForJob(job("7001"))
        loopUntil { printer.receipts.isNotEmpty() && progress() == null }
        assertEquals(5500L, printer.receipts.single().totalGrosze)
        // The saved number is polled rather than asserted, since the server update need not be
        // done when the progress clears.
        loopUntil { servers.state.orders[9001L]!!.o("receiptInfo")?.s("number") == "${printer.receipts.single().number}" }

        // Cancelling straight after enqueueing shows the cancel label before the progress clears.
        // The final count of one receipt shows that job 7002 printed nothing.
        vm.enqueueFiscalForJob(job("7002"))
        vm.cancelFiscal()
        loopUntil { progress()?.label == "Anulowano fiskalizację" }
        loopUntil { progress() == null }

        printer.failNext = "trline" to 2000
        vm.enqueueFiscalForJob(job("7003"))
        loopUntil { progress()?.label?.startsWith("Błąd") == true }
        vm.dismissFiscalProgress()
        loopUntil { progress() == null }
        assertEquals(1, printer.receipts.size)
    }

    @Test fun printerConnectionIsTestedAndPrintersAreListedSelectedAndDeleted() {
        // Each setup message as it is set: the session's own printer lookups (no printer is chosen yet, or any more)
        // may replace one a moment later with the hint to add a printer.
        val messages = mutableListOf<String>()
        // Unconfined starts collecting immediately, so every message is recorded even if it is
        // replaced before loopUntil looks.
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.fiscalSetupMessage.collect { messages += it } }
        fun shown(prefix: String) = messages.any { it.startsWith(prefix) }

        vm.testFiscalPrinterConnection()
        loopUntil { shown("Posnet osiągalny (127.0.0.1:6666)") }
        printer.close()
        vm.testFiscalPrinterConnection()
        loopUntil { shown("Brak połączenia z Posnet (127.0.0.1:6666)") }

        vm.refreshFiscalPrinterList()
        loopUntil { vm.fiscalPrinters.value.map { it.id } == listOf(301L) && !vm.busy.value }
        vm.selectFiscalPrinter(301)
        assertEquals(301L, vm.selectedFiscalPrinterId.value)
        vm.deleteFiscalPrinter(301)
        loopUntil { servers.state.printers.isEmpty() && !vm.busy.value }
        // Deleting the selected printer resets the selection to 0.
        assertEquals(0L, vm.selectedFiscalPrinterId.value)
        assertTrue(messages.toString(), "Usunięto Posnet Thermal HS" in messages)
    }
}
