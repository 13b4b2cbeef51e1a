/*
 * Checks the fiscal helpers on JSON shaped like the backend's answers: OrderLiveQueryMerge folds
 * live-query updates and patches into a map of orders, FiscalPrinterMapper reads printers from an
 * RPC body and from live rows, and PrintJobEventParser turns print-job lists into events. Each
 * test builds its input with obj and calls the helpers directly, so no network or Android runtime
 * is involved. In the merge test, two mutable collections passed to every call carry the state
 * from one update to the next.
 */
package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FiscalRulesTest {
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun orderUpdatesStorePatchAndEmitPrintedReceiptOnce() {
        // orders is keyed by the order id as a string, and emitted remembers ids already reported
        // as printed; the same two instances must go to every call, or the repeated patch below
        // would report the receipt again.
        val orders = mutableMapOf<String, JsonObject>()
        val emitted = mutableSetOf<String>()
        OrderLiveQueryMerge.mergeUpdate(
            orders, emitted,
            obj("""{"value":{"update":{"orders":[{"id":5,"items":[{"name":"Pizza"}],"receiptInfo":{"preparedOnly":true,"total":1000}}]}}}"""),
        )
        // The first update carries a full order whose receiptInfo says preparedOnly, so it is
        // stored but not reported as printed.
        assertEquals(setOf("5"), orders.keys)
        val patch = obj("""{"value":{"update":{"patches":[{"orderId":5,"set":{"receiptInfo":{"number":"17","preparedOnly":false}}}]}}}""")
        // The patch sets only receiptInfo.number and flips preparedOnly to false, and the test
        // expects this to mark order 5 as newly printed.
        val first = OrderLiveQueryMerge.mergeUpdate(orders, emitted, patch)
        assertEquals(listOf("5"), first.newlyPrintedOrderIds)
        val receipt = orders.getValue("5")["receiptInfo"]!!.jsonObject
        // The patch's set object is merged into the stored receiptInfo rather than replacing it:
        // total 1000 from the first update survives beside the new number "17", and the order
        // keeps its items.
        assertEquals("1000", receipt["total"].toString())
        assertEquals("\"17\"", receipt["number"].toString())
        assertTrue(orders.getValue("5").containsKey("items"))
        // Replaying the same patch reports nothing, since "5" is already in emitted.
        assertEquals(emptyList<String>(), OrderLiveQueryMerge.mergeUpdate(orders, emitted, patch).newlyPrintedOrderIds)
    }

    @Test
    fun printersParsedFromRpcAndMergedWithLiveRows() {
        val body = obj(
            """{"result":{"tag":"Ok","contents":{"printers":[
              {"printer":{"id":3,"name":"Posnet Kasa","printerInfo":{"tag":"FiscalNetworkPrinter","contents":{"host":"10.0.0.5"}}}},
              {"id":4,"name":"Bonownik kuchnia","host":"10.0.0.6"},
              {"id":"5","name":"Drukarka fiskalna"}]}}}""",
        )
        // The three rows take three shapes: wrapped under printer with a tagged printerInfo
        // holding the host, flat with a host, and flat with a string id and no host; 77 is the
        // account id stamped on every printer.
        val all = FiscalPrinterMapper.fromRpcBody(body, 77L)
        assertEquals(listOf(3L, 4L, 5L), all.map { it.id })
        assertEquals(listOf(true, false, true), all.map { it.isFiscal })
        assertEquals(listOf("10.0.0.5", "10.0.0.6", "192.168.1.30"), all.map { it.networkAddress })
        assertEquals(listOf("Skonfigurowana (IP)", "Niefiskalna", "Skonfigurowana (IP)"), all.map { it.statusLabel })
        assertTrue(all.all { it.accountId == 77L })

        val fiscal = FiscalPrinterMapper.fiscalOnly(all)
        assertEquals(5L, FiscalPrinterMapper.findFiscalByIpOrName(fiscal, " 192.168.1.30 ")!!.id)
        assertEquals(3L, FiscalPrinterMapper.singleFiscalPrinter(fiscal, preferredIp = "10.0.0.5", preferredId = 5L)!!.id)

        val live = FiscalPrinterMapper.fromLiveObject(obj("""{"printer":{"id":3,"name":"Posnet Kasa","host":"10.0.0.9","operatedByTerminalId":12}}"""), 77L)!!
        // The live row for printer 3 replaces its host and adds operating terminal 12, which the
        // test expects to count as a venue claim.
        val merged = FiscalPrinterMapper.mergeLists(all, listOf(live)).first { it.id == 3L }
        assertEquals("10.0.0.9", merged.networkAddress)
        assertEquals(12L, merged.operatedTerminalId)
        assertTrue(merged.hasVenueClaim)
    }

    @Test
    fun printJobsBecomeEventsOnlyWhenDoneOrFailed() {
        // Only Printed and Failed rows become events and the Queued row for order 3 is dropped;
        // order 2 shows the id read from job.contents and the status read from a tagged object.
        val events = PrintJobEventParser.fromRpcBody(
            obj(
                """{"result":{"printJobs":[{"orderId":1,"status":"Printed"},
                {"job":{"contents":{"orderId":"2"}},"status":{"tag":"Failed"}},{"orderId":3,"status":"Queued"}]}}""",
            ),
        )
        assertEquals(listOf(PrintJobEvent("1", true, "Printed"), PrintJobEvent("2", false, "Failed")), events)
        // Live updates are read from update.printJobs, and done_with_error counts as a finished
        // failure with the raw status kept.
        val live = PrintJobEventParser.fromLiveUpdate(obj("""{"update":{"printJobs":[{"orderId":9,"status":"done_with_error"}]}}"""))
        assertEquals(listOf(PrintJobEvent("9", false, "done_with_error")), live)
    }
}
