/*
 * Checks how an order's JSON becomes receipt content in grosze: PosnetOrderParser works out total
 * and discount, PosnetReceiptContent.build adds lines, payment code, VAT codes and buyer NIP, and
 * PosnetReceiptBuilder formats quantities. The second argument to parse and build is a fallback
 * total in grosze, used only when there is no order at all.
 */
package pl.raldavik.driver.data.fiscal.posnet

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PosnetReceiptContentTest {
    private fun order(json: String) = Json.parseToJsonElement(json).jsonObject
    /**
     * The two items sum to 50.00, that is 5000 grosze, the base for every total in the first test.
     */
    private val items = """"items":[{"name":"Burger","quantity":1,"price":40.00},{"name":"Frytki","quantity":1,"price":10.00}]"""

    @Test
    fun totalAboveTheItemsIsCappedBelowIsADiscountAndDeliveryRemainderIsALine() {
        // A customerTotal of 60.00 above the 50.00 of items is capped to 5000 with no discount.
        val capped = PosnetOrderParser.parse(order("""{$items,"customerTotal":60.00}"""), 0L)
        assertEquals(5000L to 0L, capped.totalGrosze to capped.discountGrosze)
        // 45.00 below the items gives a 500 grosze discount, named after the first discount with
        // Polish letters folded to ASCII.
        val discounted = PosnetOrderParser.parse(order("""{$items,"customerTotal":45.00,"discounts":[{"name":"Kod ŁATWY"}]}"""), 0L)
        assertEquals(listOf(4500L, 500L), listOf(discounted.totalGrosze, discounted.discountGrosze))
        assertEquals("Kod LATWY", discounted.discountName)
        // For delivery the remainder 65.00 − 50.00 = 15.00, less the 3.00 tip, becomes a "Dostawa"
        // line of 1200 grosze at vt1, so the total is 5000 + 1200 = 6200.
        val delivery = PosnetReceiptContent.build(
            order("""{$items,"customerTotal":65.00,"tip":3.00,"fulfillmentMethod":{"tag":"Delivery"}}"""), 0L,
        )
        assertEquals(PosnetReceiptContent.ReceiptLine("Dostawa", 1.0, 1200, 1200, "vt1"), delivery.lines.last())
        assertEquals(6200L, delivery.totalGrosze)
    }

    @Test
    fun paymentVatNipAndQuantityMapToPosnetCodes() {
        fun payment(method: String) = PosnetReceiptContent.build(order("""{$items,"paymentMethod":"$method"}"""), 0L).paymentType
        assertEquals(listOf("ty2", "ty6", "ty8", "ty7", "ty0"), listOf("card", "blik", "transfer", "voucher", "cash").map(::payment))
        // A missing rate maps to vt1, the same as "B".
        assertEquals(listOf("vt0", "vt1", "vt2", "vt3", "vt1"), listOf("VAT 23%", "B", "5%", "0", null).map(PosnetOrderParser::mapVatToPosnet))
        // The NIP keeps digits only after the PL prefix, spaces and dashes are dropped; the
        // five-digit value below gives null rather than a short id.
        assertEquals("5260250274", PosnetReceiptContent.build(order("""{$items,"vatId":"PL 526-025-02-74"}"""), 0L).buyerNip)
        assertNull(PosnetReceiptContent.build(order("""{$items,"nip":"12345"}"""), 0L).buyerNip)
        // Quantities drop trailing zeros and are cut to three decimals, so 1/3 prints as 0.333.
        assertEquals(listOf("2", "0.5", "0.333"), listOf(2.0, 0.5, 1.0 / 3).map(PosnetReceiptBuilder::formatQuantity))
        val weighed = PosnetReceiptContent.build(order("""{"items":[{"name":"Ser","quantity":0.5,"price":9.99}]}"""), 0L)
        // The unit price stays 999 while the line total 0.5 × 999 = 499.5 is expected as 500.
        assertEquals(PosnetReceiptContent.ReceiptLine("Ser", 0.5, 999, 500, "vt1"), weighed.lines.single())
    }

    @Test
    fun withoutPricedItemsOnlyAFallbackTotalLineIsPrinted() {
        // With no order, one "Zamówienie" line for the fallback 3150 grosze is printed.
        val fallback = PosnetReceiptContent.build(null, 3150L)
        assertEquals(listOf(PosnetReceiptContent.ReceiptLine("Zamówienie", 1.0, 3150, 3150, "vt1")), fallback.lines)
        // Items without prices give no lines at all, and the fallback total is not used then.
        val unpriced = PosnetReceiptContent.build(order("""{"items":[{"name":"Burger"}]}"""), 3150L)
        assertEquals(emptyList<PosnetReceiptContent.ReceiptLine>(), unpriced.lines)
    }
}
