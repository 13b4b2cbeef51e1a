package pl.raldavik.driver.data.fiscal.posnet

interface PosnetTransport {
    /**
     * The socket stays open for the whole block, so several frames can share one connection.
     */
    suspend fun <T> executeSession(
        host: String,
        port: Int = 6666,
        block: suspend (PosnetSession) -> T,
    ): T

    suspend fun sendFrame(host: String, frame: String, port: Int = 6666): String
}
