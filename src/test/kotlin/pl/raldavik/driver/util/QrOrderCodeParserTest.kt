/*
 * Checks reading an order UUID and an oid number from scanned QR text.
 */
package pl.raldavik.driver.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrOrderCodeParserTest {
    private val uuid = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Test
    fun uuidAndOrderIdFromScannedCodes() {
        // Spaces are trimmed and the result comes back in lower case.
        assertEquals(uuid, QrOrderCodeParser.parseUuid(" ${uuid.uppercase()} "))
        assertEquals(uuid, QrOrderCodeParser.parseUuid("https://shop.invalid/zamowienie/pokaz/$uuid?oid=42"))
        // With the version digit changed from 4 to 6, or under another URL path, no UUID is taken.
        assertNull(QrOrderCodeParser.parseUuid("0f8fad5b-d9cb-669f-a165-70867728950e"))
        assertNull(QrOrderCodeParser.parseUuid("https://shop.invalid/inne/$uuid"))
        assertEquals(42L, QrOrderCodeParser.parseOid("https://shop.invalid/x?a=1&oid=42#top"))
        assertNull(QrOrderCodeParser.parseOid("https://shop.invalid/x?oid=0"))
        assertNull(QrOrderCodeParser.parseOid(uuid))
    }
}
