/*
 * Masks secrets, e-mail addresses and phone numbers in text bound for error reports and caps its
 * length; each pattern runs in turn and keeps the key or scheme while masking only the value.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Minimum danych w zgłoszeniach: bez tokenów, kodów, haseł, telefonów i e-maili; teksty przycięte.
 */
object DriverErrorSanitizer {
    private const val MAX_TEXT = 1000
    private const val MASK = "***"

    private val TOKEN_HEADER = Regex("""(?i)\b(token\s+token=|bearer\s+)"?[^\s",]+"?""")
    /**
     * Keeps the key and writes the pair compactly: "pin" : "1234" becomes "pin":"***".
     */
    private val SECRET_JSON = Regex("""(?i)"(authToken|token|password|pin|code|ingestKey)"\s*:\s*"[^"]*"""")
    private val SECRET_PARAM = Regex("""(?i)\b(authToken|token|password|pin|ingestKey)=[^\s&",]+""")
    private val EMAIL = Regex("""[\w.+-]+@[\w-]+(\.[\w-]+)+""")
    /**
     * Nine digits, optionally in groups of three and prefixed +48 or 0048; the lookarounds skip
     * digits inside words, decimals or longer numbers, so "tel 600 123 456" becomes "tel ***".
     */
    private val PHONE = Regex("""(?<![\w.])(?:(?:\+|00)48[ -]?)?\d{3}[ -]?\d{3}[ -]?\d{3}(?![\w.])""")

    /** Null values are dropped; every value goes through [sanitizeMessage]. */
    fun buildContext(values: Map<String, String?>): JsonObject =
        JsonObject(
            values.entries
                .filter { it.value != null }
                .associate { (key, value) -> key to JsonPrimitive(sanitizeMessage(value!!)) },
        )

    /**
     * Truncation comes after masking, so the 1000-character cap counts the masked text.
     */
    fun sanitizeMessage(message: String): String =
        message
            .replace(TOKEN_HEADER) { "${it.groupValues[1]}$MASK" }
            .replace(SECRET_JSON) { "\"${it.groupValues[1]}\":\"$MASK\"" }
            .replace(SECRET_PARAM) { "${it.groupValues[1]}=$MASK" }
            .replace(EMAIL, MASK)
            .replace(PHONE, MASK)
            .take(MAX_TEXT)
}
