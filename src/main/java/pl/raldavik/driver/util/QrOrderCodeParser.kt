/*
 * Extracts order identifiers from scanned QR text: either a UUID, bare or inside a
 * /zamowienie/pokaz/ path, or a positive numeric oid query parameter. Both functions trim the
 * input and return null for null or blank text.
 */
package pl.raldavik.driver.util

object QrOrderCodeParser {
    private val UUID_RE =
        Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$""", RegexOption.IGNORE_CASE)

    private val PATH_UUID_RE =
        Regex("""/zamowienie/pokaz/([0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12})""", RegexOption.IGNORE_CASE)

    fun parseUuid(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // A bare UUID is accepted only when it is the whole trimmed text, with version digit 1-5
        // and variant 8, 9, a or b. It is returned lowercased.
        if (UUID_RE.matches(value)) return value.lowercase()
        return PATH_UUID_RE.find(value)?.groupValues?.getOrNull(1)?.lowercase()
    }

    fun parseOid(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val query = value.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return null
        // Only the first oid key decides the result. For example, "/x?a=1&oid=42#top" gives 42,
        // while "?oid=0&oid=5" gives null because later keys are never checked.
        for (part in query.split('&')) {
            val key = part.substringBefore('=')
            if (key != "oid") continue
            val oid = part.substringAfter('=', "")
            return oid.toLongOrNull()?.takeIf { it > 0 }
        }
        return null
    }
}
