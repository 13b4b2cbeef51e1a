/*
 * Runs FiscalQueue end to end against the test servers and a printer started from
 * PosnetPrinterStandIn, then checks the printed receipt, the order data saved on the server and
 * the progress labels. Each test builds the queue inside runBlocking through queue(). That wires
 * the fetchers and providers and starts a collector that turns each non-null progress value into a
 * "stage: label" string. run() enqueues orders and waits for busyOrderIds to empty. The queue and
 * the collector are children of runBlocking, so every test ends by cancelling them.
 */
package pl.raldavik.driver.service

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.fiscal.posnet.PosnetFiscalPrinter
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.util.FiscalReceiptStateResolver
import pl.raldavik.driver.util.FiscalTotalResolver
import pl.raldavik.driver.util.OrderItemsFetcher
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.pointAppAt
import pl.raldavik.driver.stubs.o
import pl.raldavik.driver.stubs.s
import stubs.posnet.PosnetPrinterStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FiscalQueueTest {
    private val servers = StubServers().start()
    /**
     * Started with 0, and the queue is given whatever printer.port reports afterwards.
     */
    private val printer = PosnetPrinterStandIn(0).start()
    private lateinit var store: SecureSessionStore
    private val labels = mutableListOf<String>()
    private val completed = mutableListOf<String>()

    @Before fun setUp() {
        // pointAppAt returns the store the app now uses, and a token issued by the test servers
        // for staff 101 on account 7 is saved in it, so tokenProvider has a token from the start.
        store = servers.pointAppAt(RuntimeEnvironment.getApplication()).apply {
            persistAuthSession(servers.state.issueToken(101), staffId = 101, staffName = "Jan", accountId = 7)
        }
    }

    @After fun tearDown() {
        printer.close()
        servers.stop()
    }

    /** The queue as DriverSessionService builds it (fetchers from its fiscal handlers), printer port aside. */
    private fun CoroutineScope.queue(): FiscalQueue {
        val api = ReposApiClient(store)
        return FiscalQueue(this, api, posnetPrinter = PosnetFiscalPrinter(port = printer.port)).apply {
            tokenProvider = { store.authToken }
            posnetHostProvider = { store.fiscalPosnetIpOrDefault("192.168.1.30") }
            testNonFiscalProvider = { store.fiscalTestNonFiscalPrints }
            // Each fetcher moves its API call to Dispatchers.IO, so it does not run on
            // runBlocking's single thread, which the queue and the progress collector also need.
            totalGroszeFetcher = { token, item -> withContext(Dispatchers.IO) { FiscalTotalResolver.resolveMissingTotal(api, token, item) } }
            receiptStateFetcher = { token, item -> withContext(Dispatchers.IO) { FiscalReceiptStateResolver.resolve(api, token, item) } }
            orderDetailsFetcher = { token, item ->
                withContext(Dispatchers.IO) {
                    OrderItemsFetcher.fetchOrderWithItems(api, token, OrderItemsFetcher.Target(item.orderId.toLong(), item.restaurantId, item.accountId))
                }
            }
            // Counts the receipt as printed only when resolve returns a state with alreadyPrinted
            // true; a null state counts as not printed.
            receiptPrintedPoller = { token, item ->
                withContext(Dispatchers.IO) { FiscalReceiptStateResolver.resolve(api, token, item)?.alreadyPrinted == true }
            }
            onReceiptCompleted = { completed += it }
            // Dispatchers.Unconfined starts the collector at once in the calling thread, so it is
            // subscribed before queue() returns and sees the first progress value; null values are
            // skipped.
            launch(Dispatchers.Unconfined) { progress.collect { p -> p?.let { labels += "${it.stage}: ${it.label}" } } }
        }
    }

    private suspend fun FiscalQueue.run(vararg orderIds: String) {
        enqueue(orderIds.map { FiscalQueue.Item(it, restaurantId = 31, accountId = 7) })
        withTimeout(30_000) { busyOrderIds.first { it.isEmpty() } }
    }

    private fun receiptInfo(orderId: Long) = servers.state.orders[orderId]!!.o("receiptInfo")

    @Test
    fun deliveredOrderIsPreparedPrintedFinalizedAndConfirmed() = runBlocking {
        val queue = queue()
        queue.run("9004")
        val receipt = printer.receipts.single()
        assertEquals(listOf("Pizza Diavola 30 cm" to 3400L), receipt.lines.map { it.name to it.valueGrosze })
        assertEquals(3400L, receipt.totalGrosze)
        assertEquals(receipt.number.toString(), receiptInfo(9004)!!.s("number"))
        assertEquals("false", receiptInfo(9004)!!.s("preparedOnly"))
        assertEquals(listOf("9004"), completed)
        assertTrue(labels.toString(), "finalize: Paragon wydrukowany (${receipt.number})" in labels)
        assertNull(queue.progress.value)
        // runBlocking waits for its children, so without this the test would not return while the
        // progress collector is still active.
        coroutineContext.cancelChildren()
    }

    @Test
    fun nonFiscalTestPrintSettingPrintsWithoutTouchingTheReceipt() = runBlocking {
        store.fiscalTestNonFiscalPrints = true
        queue().run("9006")
        // With fiscalTestNonFiscalPrints on, only a non-fiscal print headed "TEST" reaches the
        // printer, and the order's number is expected to be "1021" even though no fiscal receipt
        // was printed.
        assertEquals("TEST", printer.nonFiscalPrints.single().first())
        assertTrue(printer.receipts.isEmpty())
        assertEquals("1021", receiptInfo(9006)!!.s("number"))
        coroutineContext.cancelChildren()
    }

    @Test
    fun printerErrorShowsTheErrorLeavesThePrepareToRetryAndARetryPrintsOnce() = runBlocking {
        val queue = queue()
        // Makes the printer reject its next trline command with error 2000, the code that then
        // appears in the expected error label.
        printer.failNext = "trline" to 2000
        queue.run("9004")
        assertEquals("error: Błąd: Posnet błąd 2000", labels.last())
        assertTrue(printer.receipts.isEmpty())
        // The open receipt is cancelled once and the order stays at preparedOnly "true", so the
        // retry below starts from a prepared order.
        assertEquals(1, printer.cancelledReceipts)
        assertEquals("true", receiptInfo(9004)!!.s("preparedOnly"))

        queue.run("9004")
        assertEquals(1, printer.receipts.size)
        assertEquals(printer.receipts.single().number.toString(), receiptInfo(9004)!!.s("number"))
        coroutineContext.cancelChildren()
    }

    @Test
    fun cancellingOnceTheReceiptIsPrintedStillSavesItsNumber() = runBlocking {
        val queue = queue()
        // Cancelling from inside onReceiptCompleted lands after the printing, and the receipt
        // number must still reach the server.
        queue.onReceiptCompleted = { queue.cancelCurrent() }
        queue.enqueue(listOf(FiscalQueue.Item("9004", 31, accountId = 7)))
        withTimeout(10_000) { queue.progress.first { it?.label?.startsWith("Paragon wydrukowany") == true } }
        assertEquals(printer.receipts.single().number.toString(), receiptInfo(9004)!!.s("number"))
        coroutineContext.cancelChildren()
    }

    @Test
    fun cancellingQueuedReceiptsStopsThem() = runBlocking {
        val queue = queue()
        queue.enqueue(listOf(FiscalQueue.Item("9004", 31, accountId = 7), FiscalQueue.Item("9005", 31, accountId = 7)))
        // No suspension point lies between enqueue and cancelCurrent, and the next two assertions
        // read state straight away, so cancelCurrent itself must set the cancel label and clear
        // busyOrderIds.
        queue.cancelCurrent()
        assertEquals("Anulowano fiskalizację", queue.progress.value?.label)
        assertTrue(queue.busyOrderIds.value.isEmpty())
        withTimeout(5_000) { queue.progress.first { it == null } }
        assertTrue(printer.receipts.isEmpty())
        assertNull(receiptInfo(9004))
        assertNull(receiptInfo(9005))
        coroutineContext.cancelChildren()
    }
}
