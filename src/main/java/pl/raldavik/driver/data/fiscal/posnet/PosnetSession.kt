package pl.raldavik.driver.data.fiscal.posnet

interface PosnetSession {
    suspend fun sendFrame(frame: String, readTimeoutMs: Int = 15_000): String
}
