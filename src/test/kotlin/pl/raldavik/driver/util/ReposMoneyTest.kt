/*
 * Pins down how order totals and payment data are read out of backend JSON, as whole grosze (PLN ×
 * 100) or as PLN. Each test builds JSON objects with obj and compares the resolvers' results with
 * fixed expected values, including the cases that give null.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReposMoneyTest {
    /**
     * Parses the text and takes it as an object; text that is not a JSON object makes the test
     * fail.
     */
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun orderTotalPrefersReceiptGroszeThenTotalGroszeThenPlnAliases() {
        // receiptInfo.total 4550 wins over customerTotal 99.0.
        assertEquals(4550L, ReposMoney.resolveOrderTotalGrosze(obj("""{"receiptInfo":{"total":4550},"customerTotal":99.0}""")))
        assertEquals(1999L, ReposMoney.resolveOrderTotalGrosze(obj("""{"totalGrosze":1999,"customerTotal":99.0}""")))
        // Without grosze fields, restaurantTotal "12.50" in PLN gives 12.50 × 100 = 1250.
        assertEquals(1250L, ReposMoney.resolveOrderTotalGrosze(obj("""{"restaurantTotal":"12.50","customerTotal":99.0}""")))
        assertNull(ReposMoney.resolveOrderTotalGrosze(obj("""{"customerTotal":0}""")))
    }

    @Test
    fun amountsReadNestedValuesAndKeepWholeGroszeAsIs() {
        assertEquals(2500L, ReposMoney.fromPlnField(obj("""{"amount":{"value":25}}""")))
        assertEquals(1200L, ReposMoney.fromGroszeField(Json.parseToJsonElement("1200.0")))
        // 1200.0 stays 1200, while fractional 12.5 counts as PLN and gives 1250.
        assertEquals(1250L, ReposMoney.fromGroszeField(Json.parseToJsonElement("12.5")))
        assertEquals(2900L, ReposMoney.fromOrderTotalField("total", Json.parseToJsonElement("2900")))
    }

    @Test
    fun receiptTotalsPreferOrdersThenPaymentDueAndPaymentHintPicksTheLabel() {
        assertEquals(1999L, OrderTotalResolver.resolveGroszeForFiscalPrepare(obj("""{"order":{"totalGrosze":1999,"total":50}}""")))
        assertEquals(4550L, OrderTotalResolver.resolveGroszeForFiscalPrepare(obj("""{"orders":[{"receiptInfo":{"number":"12","total":4550},"total":99}]}""")))
        // A comma decimal "34,20" gives 3420 grosze.
        assertEquals(3420L, OrderTotalResolver.resolveGroszeFromJob(obj("""{"paymentDue":"34,20","paymentMethod":"cash"}""")))
        assertNull(OrderTotalResolver.resolveGroszeFromJob(obj("""{"paymentDue":0}""")))
        val card = obj("""{"orders":[{"payment":{"tag":"Card","due":{"amount":12.5}}}]}""")
        assertEquals("Karta", StatusLabels.payment(PaymentMethodResolver.resolveFromJob(card)))
        // The due amount comes back in PLN as a double, so it is compared within 1e-9.
        assertEquals(12.5, PaymentMethodResolver.resolveDueFromJob(card)!!, 1e-9)
        assertNull(PaymentMethodResolver.resolveFromJob(obj("""{"paymentMethod":null}""")))
    }
}
