package pl.raldavik.driver.util

object FiscalReceiptNumberValidator {

    /** Sprawdza czy numer paragonu fiskalnego jest prawidłowy (dodatnia liczba, nie "TEST"). */
    fun isValidFiscal(raw: String?): Boolean {
        // Null and blank input become empty and are rejected.
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return false
        if (s.equals("TEST", ignoreCase = true)) return false
        // Non-numeric text fails here; e.g. "0" or "-5" parse but fail the positive check.
        val n = s.toLongOrNull() ?: return false
        return n > 0L
    }

    fun parseValidFiscal(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        // Returns the trimmed string, so " 123 " gives "123".
        return s.takeIf { isValidFiscal(it) }
    }
}
