/*
 * Builds and reads POSNET frames. encodeFrame wraps TAB-joined fields in STX, then a trailing TAB,
 * `#`, a four-digit uppercase hex CRC16 of that payload, and ETX. The CRC runs over the payload
 * bytes in windows-1250, or in ISO-8859-1 when that charset is unavailable, using two lookup
 * tables built once. parseFrame reverses the steps and recomputes the CRC. Its command and
 * key/value map are read back through fieldValue.
 */
package pl.raldavik.driver.data.fiscal.posnet

import java.nio.charset.Charset

/**
 * Kodowanie i parsowanie ramek protokołu POSNET (pola rozdzielone TAB, CRC16 po `#`, zakończenie ETX).
 */
object PosnetProtocol {

    const val STX: Char = '\u0002'
    const val ETX: Char = '\u0003'
    const val TAB: Char = '\u0009'
    const val HASH: Char = '#'

    /**
     * Characters the charset cannot represent are replaced during toByteArray, and the CRC is
     * computed over those replaced bytes.
     */
    private val WIRE_CHARSET: Charset =
        runCatching { Charset.forName("windows-1250") }.getOrElse { Charsets.ISO_8859_1 }

    /**
     * Tablice CRC16 dla bajtu wysokiego i niskiego.
     */
    private val CRC16_HTAB: IntArray = IntArray(256) { crc16TableEntry(it) shr 8 }
    private val CRC16_LTAB: IntArray = IntArray(256) { crc16TableEntry(it) and 0xFF }

    /** CRC16-CCITT (wielomian 0x1021, init 0, bez odwracania bitów) dla bajtu [index] jako bajtu wysokiego. */
    private fun crc16TableEntry(index: Int): Int {
        var crc = index shl 8
        // Shifts left eight times, XORing in the polynomial whenever the top bit was set; bits
        // above 16 are masked off on return.
        repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        return crc and 0xFFFF
    }

    /**
     * Wyjście: (hi<<8)|lo → 4 znaki hex, wielkie litery.
     */
    fun crc16Hex(payloadWithTrailingTab: String): String {
        val bytes = payloadWithTrailingTab.toByteArray(WIRE_CHARSET)
        return crc16Hex(bytes)
    }

    fun crc16Hex(payloadBytes: ByteArray): String {
        var hi = 0
        var lo = 0
        for (b in payloadBytes) {
            // Byte-wise step: the input byte XORed with the current high byte selects the entry.
            // The old low byte, XORed with the entry's high half, becomes the new high byte, and
            // the entry's low half becomes the new low byte.
            val idx = (hi xor (b.toInt() and 0xFF)) and 0xFF
            hi = (lo xor CRC16_HTAB[idx]) and 0xFF
            lo = CRC16_LTAB[idx] and 0xFF
        }
        // Padding keeps leading zeros, e.g. 0x00A3 prints as "a3", then becomes "A3" and finally
        // "00A3".
        return ((hi shl 8) or lo).toString(16).uppercase().padStart(4, '0')
    }

    /**
     * Łączy [parts] separatorem TAB, dodaje końcowy TAB, a następnie `#`, CRC16 tego payloadu i ETX;
     * całość poprzedza STX.
     */
    fun encodeFrame(parts: List<String>): String {
        // The trailing TAB belongs to the CRC payload. parseFrame recomputes over everything
        // before `#`, so encodeFrame("scnt") checksums "scnt" followed by a TAB.
        val tail = parts.joinToString(TAB.toString()) + TAB
        val crc = crc16Hex(tail)
        return buildString {
            append(STX)
            append(tail)
            append(HASH)
            append(crc)
            append(ETX)
        }
    }

    fun encodeFrame(vararg parts: String): String = encodeFrame(parts.toList())

    data class ParsedFrame(
        val command: String?,
        val fields: Map<String, String>,
        val raw: String,
        val errorCode: Int? = null,
        val crcValid: Boolean = true,
        val isErrFrame: Boolean = false
    )

    /**
     * Parsuje odpowiedź z portu (może zawierać znaki przed STX). Weryfikuje CRC.
     */
    fun parseFrame(raw: String): ParsedFrame? {
        val start = raw.indexOf(STX)
        val bodyStart = start + 1
        val etx = raw.indexOf(ETX, bodyStart)
        // Null only when there is no STX, or no ETX after it; any bytes before STX are skipped.
        if (start < 0 || etx <= start) return null
        val inner = raw.substring(bodyStart, etx)
        val hashIdx = inner.lastIndexOf(HASH)
        // A missing `#`, or `#` as the first body character, gives an empty frame marked crcValid
        // = false instead of null.
        if (hashIdx <= 0) {
            return ParsedFrame(command = null, fields = emptyMap(), raw = raw, crcValid = false)
        }
        val payload = inner.substring(0, hashIdx)
        val crcHex = inner.substring(hashIdx + 1).trim()
        if (crcHex.isEmpty()) return ParsedFrame(command = null, fields = emptyMap(), raw = raw, crcValid = false)
        val expectCrc = crc16Hex(payload)
        // Padding both sides lets "A3" match "00A3". A mismatch is reported only through crcValid,
        // and parsing continues.
        val crcOk = crcHex.uppercase().padStart(4, '0') == expectCrc.uppercase().padStart(4, '0')

        // Empty pieces, including the one after the trailing TAB, are dropped.
        val parts = payload.split(TAB).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ParsedFrame(command = null, fields = emptyMap(), raw = raw, crcValid = crcOk)

        val cmd = parts.first()
        // ERR is matched on the raw first field, so "?ERR" does not set isErrFrame.
        val isErr = cmd.equals("ERR", ignoreCase = true)
        val command = cmd.removePrefix("?").takeIf { it.isNotBlank() }
        val fields = mutableMapOf<String, String>()
        var errCodeFromMarker: Int? = null
        for (p in parts.drop(1)) {
            val eq = p.indexOf('=')
            when {
                eq > 0 -> fields[p.substring(0, eq)] = p.substring(eq + 1)
                p.startsWith("?") && p.length > 1 -> {
                    val body = p.substring(1)
                    // An unparsable marker keeps the earlier numeric code, while the text of the
                    // last `?` field always overwrites the "?" key.
                    errCodeFromMarker = body.trim().toIntOrNull() ?: errCodeFromMarker
                    fields["?"] = p.substring(1)
                }
                // Otherwise the first two characters are the key, e.g. "wa1230" gives wa → 1230. A
                // single character gets an empty value, and later duplicates overwrite earlier
                // ones.
                p.length >= 2 -> fields[p.substring(0, 2)] = p.substring(2)
                else -> fields[p] = ""
            }
        }
        // Precedence: an empty-key field, then the last numeric `?` marker, then, for commands
        // starting with `?`, the first parsed field's value (insertion order).
        val errCode = fields[""]?.toIntOrNull() ?: errCodeFromMarker
            ?: if (cmd.startsWith("?")) fields.values.firstOrNull()?.toIntOrNull() else null
        return ParsedFrame(command, fields, raw, errCode, crcOk, isErr)
    }

    fun fieldValue(frame: ParsedFrame?, vararg keys: String): String? {
        if (frame == null) return null
        for (k in keys) {
            // Returns the value of the first listed key that is non-blank, so callers can pass
            // alternative key names.
            frame.fields[k]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }
}
