package pl.raldavik.driver.ui

import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun job(id: String) = vm.session.value.let { s -> (s.myTrips + s.unassignedTrips).flatMap { it.jobs } + s.unassignedJobs }.first { it.id == id }
    private fun progress() = vm.session.value.fiscalProgress

    @Test fun receiptForAJobPrintsAndCancelOrDismissClearTheProgress() {
        vm.enqueueFiscalForJob(job("7001"))
        loopUntil { printer.receipts.isNotEmpty() && progress() == null }
        assertEquals(5500L, printer.receipts.single().totalGrosze)
        loopUntil { servers.state.orders[9001L]!!.o("receiptInfo")?.s("number") == "${printer.receipts.single().number}" }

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
        vm.testFiscalPrinterConnection()
        loopUntil { vm.fiscalSetupMessage.value.startsWith("Posnet osiągalny (127.0.0.1:6666)") }
        printer.close()
        vm.testFiscalPrinterConnection()
        loopUntil { vm.fiscalSetupMessage.value.startsWith("Brak połączenia z Posnet (127.0.0.1:6666)") }

        vm.refreshFiscalPrinterList()
        loopUntil { vm.fiscalPrinters.value.map { it.id } == listOf(301L) && !vm.busy.value }
        vm.selectFiscalPrinter(301)
        assertEquals(301L, vm.selectedFiscalPrinterId.value)
        vm.deleteFiscalPrinter(301)
        loopUntil { servers.state.printers.isEmpty() && !vm.busy.value }
        assertEquals(0L, vm.selectedFiscalPrinterId.value)
        assertEquals("Usunięto Posnet Thermal HS", vm.fiscalSetupMessage.value)
    }
}
