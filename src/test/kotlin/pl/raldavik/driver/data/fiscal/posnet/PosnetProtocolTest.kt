/*
 * Pins the Posnet framing: a payload goes between STX and ETX, followed by # and a four-digit
 * uppercase hex CRC of the payload, and parseFrame splits tab-separated fields whose first two
 * letters are the key. Errors come as ? plus a code, either after a command name or in an ERR
 * frame that names the failed command in cm.
 */
package pl.raldavik.driver.data.fiscal.posnet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PosnetProtocolTest {
    /**
     * Builds a valid frame here so the parse tests depend only on crc16Hex being right.
     */
    private fun frame(payload: String) = "\u0002$payload#${PosnetProtocol.crc16Hex(payload)}\u0003"

    @Test
    fun crcAndFramesFollowThePosnetSpec() {
        // A common reference input for checking which CRC variant is used.
        assertEquals("31C3", PosnetProtocol.crc16Hex("123456789"))
        assertEquals("B23A", PosnetProtocol.crc16Hex("trline\tnaChleb\tvt1\tpr200\t"))
        // encodeFrame ends every field, the last one included, with a tab before #.
        assertEquals("\u0002trinit\tbm0\t#4825\u0003", PosnetProtocol.encodeFrame("trinit", "bm0"))
    }

    @Test
    fun parsesFieldsCommandErrorsErrFramesAndBadCrc() {
        // Bytes before STX are skipped when looking for the frame.
        assertEquals("12", PosnetProtocol.parseFrame("junk" + frame("scnt\tbn12\t"))!!.fields["bn"])
        val commandError = PosnetProtocol.parseFrame(frame("trend\t?2054"))!!
        assertEquals(listOf("trend", 2054, false), listOf(commandError.command, commandError.errorCode, commandError.isErrFrame))
        val errFrame = PosnetProtocol.parseFrame(frame("ERR\t?5\tcmtrline\t"))!!
        assertEquals(listOf(true, 5, "trline"), listOf(errFrame.isErrFrame, errFrame.errorCode, errFrame.fields["cm"]))
        assertTrue(errFrame.crcValid)
        // A wrong CRC still yields a frame, flagged with crcValid false rather than returned as
        // null.
        assertFalse(PosnetProtocol.parseFrame("\u0002scnt\tbn12\t#0000\u0003")!!.crcValid)
    }
}
