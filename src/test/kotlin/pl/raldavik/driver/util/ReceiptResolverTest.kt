/*
 * Checks how ReceiptResolver reads receipt info from a job with an orders array or a single order:
 * printed, prepared only, or marked with a test number.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptResolverTest {
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun printedPreparedAndPoisonedReceiptInfo() {
        // The empty first receiptInfo doesn't hide the numbered one after it.
        val printed = obj("""{"orders":[{"receiptInfo":{}},{"receiptInfo":{"number":"123","preparedOnly":false}}]}""")
        assertTrue(ReceiptResolver.hasReceiptPrinted(printed))
        assertEquals("123", ReceiptResolver.receiptNumber(printed))
        assertFalse(ReceiptResolver.needsRetryPrepare(printed))

        // preparedOnly given as the string "true" still counts, and a null number means not
        // printed.
        val prepared = obj("""{"order":{"receiptInfo":{"number":null,"preparedOnly":"true"}}}""")
        assertFalse(ReceiptResolver.hasReceiptPrinted(prepared))
        assertTrue(ReceiptResolver.needsRetryPrepare(prepared))
        assertFalse(ReceiptResolver.hasPoisonedReceiptInfo(prepared))

        val test = obj("""{"order":{"receiptInfo":{"number":"TEST"}}}""")
        assertNull(ReceiptResolver.receiptNumber(test))
        assertTrue(ReceiptResolver.hasPoisonedReceiptInfo(test))
        // Without receiptInfo there is nothing to retry.
        assertFalse(ReceiptResolver.needsRetryPrepare(obj("""{"order":{}}""")))
    }
}
