/*
 * Sends one encoded frame and returns the response text.
 */
package pl.raldavik.driver.data.fiscal.posnet

interface PosnetSession {
    suspend fun sendFrame(frame: String, readTimeoutMs: Int = PosnetSocket.DEFAULT_READ_TIMEOUT_MS): String
}
