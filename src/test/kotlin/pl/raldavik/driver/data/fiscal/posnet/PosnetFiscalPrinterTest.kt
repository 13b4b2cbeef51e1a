/*
 * Drives PosnetFiscalPrinter against PosnetPrinterStandIn listening on a local port, then inspects
 * what stand recorded: receipts, commands, cancellations and non-fiscal prints. JUnit builds a new
 * test instance per test, so every test gets its own stand and printer, and @After closes the
 * port. The shared order mixes three VAT rates, a fractional quantity, a NIP with dashes and a
 * customerTotal below the item sum, so one order exercises lines, discount, buyer id and payment.
 * Failures are set up through stand.failNext before a print call.
 */
package pl.raldavik.driver.data.fiscal.posnet

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.raldavik.driver.util.PosnetConnectionTester
import stubs.posnet.PosnetPrinterStandIn
import stubs.posnet.PosnetPrinterStandIn.Line
import stubs.posnet.PosnetPrinterStandIn.Payment

class PosnetFiscalPrinterTest {
    /**
     * Port 0 lets the system pick a free port; the printer is then built with the port actually
     * bound.
     */
    private val stand = PosnetPrinterStandIn(0).start()
    private val printer = PosnetFiscalPrinter(port = stand.port)
    /**
     * The items sum to 60.00 + 6.50 + 10.00 = 76.50 while customerTotal is 70.00, so 6.50 is
     * expected as a bill discount.
     */
    private val order = Json.parseToJsonElement(
        """{"id":123,"shortId":"A7","paymentMethod":"card","nip":"123-456-78-90","customerTotal":70.00,"items":[
          {"name":"Pizza Margherita","quantity":2,"price":30.00,"vatRate":"8%"},
          {"name":"Cola 0,5l","quantity":1,"price":6.50,"vatRate":"23%"},
          {"name":"Sałatka","quantity":0.5,"price":20.00,"total":10.00,"vatRate":"5%"}]}"""
    ).jsonObject

    @After
    fun stop() = stand.close()

    @Test
    fun fiscalReceiptPrintsItemsDiscountNipAndPaymentAndHandsBackTheNumber() = runBlocking {
        // The receipt number handed back rises per receipt, "1" then "2"; the second call also
        // passes a host padded with spaces, which has to be trimmed for the connection to succeed.
        assertEquals(PosnetFiscalPrintResult(true, receiptNumber = "1"), printer.printReceipt("127.0.0.1", order, 0L))
        assertEquals("2", printer.printReceipt(" 127.0.0.1 ", order, 0L).receiptNumber)
        val receipt = stand.receipts.first()
        assertEquals(
            listOf(
                Line("Pizza Margherita", "1", 3000, "2", 6000),
                Line("Cola 0,5l", "0", 650, "1", 650),
                Line("Salatka", "2", 2000, "0.5", 1000),
            ),
            receipt.lines,
        )
        assertEquals(650L to "Program lojalnosciowy", receipt.discountGrosze to receipt.discountName)
        // card maps to payment type 2, paying the whole 7000 grosze; totalGrosze equals
        // customerTotal, not the item sum.
        assertEquals(listOf(Payment(2, 7000)), receipt.payments)
        assertEquals(7000L, receipt.totalGrosze)
        // The NIP reaches the printer with its dashes removed.
        assertEquals("1234567890", receipt.nip)
    }

    @Test
    fun nonFiscalTestPrintFillsForm41AndOpensNoReceipt() = runBlocking {
        // The expected form fields are a TEST header, "#" plus shortId, a "-", then name, line
        // total and quantity per item, then SUMA with the 70.00 total and a final "1".
        val result = printer.printReceipt("127.0.0.1", order, 0L, nonFiscal = true)
        assertEquals(PosnetFiscalPrintResult(true, receiptNumber = "TEST"), result)
        assertEquals(
            listOf("TEST", "#A7", "-", "Pizza Margherita", "60.00", "2", "Cola 0,5l", "6.50", "1",
                "Salatka", "10.00", "0.5", "SUMA", "70.00", "1"),
            stand.nonFiscalPrints.single(),
        )
        assertTrue(stand.receipts.isEmpty())
    }

    @Test
    fun connectionTestSucceedsAgainstThePrinterAndFailsOnAClosedPort() = runBlocking {
        assertTrue(PosnetConnectionTester.testTcp("127.0.0.1", stand.port).ok)
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so the
        // TCP test has to fail there.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertFalse(PosnetConnectionTester.testTcp("127.0.0.1", closedPort).ok)
    }

    @Test
    fun printerErrorIsReportedWithItsCodeAndTheOpenReceiptIsCancelled() = runBlocking {
        // stand answers the next trline command with error 2000; the result names the phase, the
        // failing frame's index and the frame count, here 2 of 9.
        stand.failNext = "trline" to 2000
        val result = printer.printReceipt("127.0.0.1", order, 0L)
        assertEquals(
            listOf(false, "Posnet błąd 2000", 2000, "line", 2, 9),
            listOf(result.success, result.error, result.errorCode, result.failedPhase, result.frameIndex, result.frameCount),
        )
        // After the error the printer's last command is prncancel, so the open receipt is
        // cancelled and nothing is stored.
        assertEquals("prncancel", stand.commands.last())
        assertEquals(1, stand.cancelledReceipts)
        assertTrue(stand.receipts.isEmpty())
        // The bill discount's command name holds "scnt", yet its failure cancels the open receipt too.
        stand.failNext = "trdiscntbill" to 2000
        // A failed discount reports the discount phase and is also followed by prncancel, so
        // cancelledReceipts reaches 2.
        assertEquals("discount", printer.printReceipt("127.0.0.1", order, 0L).failedPhase)
        assertEquals("prncancel", stand.commands.last())
        assertEquals(2, stand.cancelledReceipts)
    }

    @Test
    fun rejectedCardPaymentIsPaidAsCashOnce() = runBlocking {
        // With error 2705 on the payment command, the receipt still closes with number "1" and a
        // single payment of type 0 for the full 7000 grosze.
        stand.failNext = "trpayment" to 2705
        assertEquals("1", printer.printReceipt("127.0.0.1", order, 0L).receiptNumber)
        assertEquals(listOf(Payment(0, 7000)), stand.receipts.single().payments)
    }
}
