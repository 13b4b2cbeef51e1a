/*
 * Decides whether a WebSocket failure means the server rejected the credentials. The exact tag
 * "AuthenticationFailed" settles it at once. Otherwise the lowercased message is tested for
 * protocol-ordering phrases, which count as no rejection, and only then for explicit rejection
 * phrases.
 */
package pl.raldavik.driver.util

/**
 * Rozpoznaje rzeczywiste błędy auth/token po stronie serwera (nie tylko protokół handshake).
 */
object WsAuthFailureLogic {

    fun isAuthenticationRejected(wsTag: String, errorMessage: String?): Boolean {
        if (wsTag == "AuthenticationFailed") return true

        val msg = errorMessage?.trim()?.lowercase().orEmpty()
        // A null or blank message can't show a rejection, so it gives false.
        if (msg.isEmpty()) return false

        // Błąd kolejności komunikatów protokołu, a nie odrzucenie uwierzytelnienia
        if (isProtocolOrderingError(msg)) return false

        // Reached only when no ordering phrase matched, so "expected authentication message, got
        // invalid token" gives false.
        return isExplicitAuthRejection(msg)
    }

    private fun isProtocolOrderingError(lower: String): Boolean =
        lower.contains("expected authentication message") ||
            lower.contains("got something else")

    private fun isExplicitAuthRejection(lower: String): Boolean =
        lower.contains("invalid token") ||
            lower.contains("token expired") ||
            lower.contains("token has expired") ||
            lower.contains("unauthorized") ||
            lower.contains("authentication failed") ||
            lower.contains("authentication rejected") ||
            lower.contains("not authenticated") ||
            lower.contains("invalid credentials") ||
            lower.contains("access denied")
}
