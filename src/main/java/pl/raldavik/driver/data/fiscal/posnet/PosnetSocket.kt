/*
 * Opens a TCP connection to a Posnet printer on the IO dispatcher, runs a caller's block of frame
 * exchanges over it, then closes it. executeSession connects and hands the block a SocketSession
 * bound to that socket, while sendFrame does one exchange in its own session. Each exchange sets
 * the read timeout, writes the encoded frame and reads text back until ETX or end of stream.
 */
package pl.raldavik.driver.data.fiscal.posnet

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosnetSocket(
    private val charset: Charset = DEFAULT_CHARSET,
    private val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    private val defaultReadTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
) : PosnetTransport {

    override suspend fun <T> executeSession(
        host: String,
        port: Int,
        block: suspend (PosnetSession) -> T,
    ): T = withContext(Dispatchers.IO) {
        val normalizedHost = host.trim()
        // A blank or whitespace-only host fails with IllegalArgumentException before any connect
        // attempt.
        require(normalizedHost.isNotEmpty()) { "Brak adresu IP Posnet" }
        // use closes the socket whether the block returns or throws, so a session works only
        // inside the block.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(normalizedHost, port), connectTimeoutMs)
            block(SocketSession(socket, charset, defaultReadTimeoutMs))
        }
    }

    override suspend fun sendFrame(host: String, frame: String, port: Int): String =
        executeSession(host, port) { session -> session.sendFrame(frame) }

    private inner class SocketSession(
        private val socket: Socket,
        private val charset: Charset,
        private val defaultReadTimeoutMs: Int,
    ) : PosnetSession {
        override suspend fun sendFrame(frame: String, readTimeoutMs: Int): String =
            withContext(Dispatchers.IO) {
                // The timeout bounds each blocking read; if no bytes arrive in time, the read
                // throws SocketTimeoutException, which reaches the caller.
                socket.soTimeout = readTimeoutMs
                val output = socket.getOutputStream()
                val input = socket.getInputStream()
                output.write(frame.toByteArray(charset))
                output.flush()
                readResponse(input, charset)
            }
    }

    companion object {
        /**
         * If the platform lacks windows-1250, ISO-8859-1 is used instead.
         */
        val DEFAULT_CHARSET: Charset = runCatching { Charset.forName("windows-1250") }
            .getOrElse { Charsets.ISO_8859_1 }
        const val DEFAULT_CONNECT_TIMEOUT_MS = 8_000
        const val DEFAULT_READ_TIMEOUT_MS = 15_000
        const val POST_LINES_READ_TIMEOUT_MS = 90_000
        const val TREND_READ_TIMEOUT_MS = 90_000

        fun encodeForWire(
            frame: String,
            charset: Charset = DEFAULT_CHARSET,
        ): ByteArray = frame.toByteArray(charset)

        fun decodeFromWire(
            bytes: ByteArray,
            charset: Charset = DEFAULT_CHARSET,
        ): String = String(bytes, charset)
    }

    // Reads until the stream ends or the ETX character closing the frame arrives.
    private fun readResponse(
        input: InputStream,
        charset: Charset,
    ): String {
        val buffer = ByteArray(4096)
        val acc = StringBuilder()
        while (true) {
            val read = input.read(buffer)
            // A read of -1 means the peer closed the stream, so whatever text has arrived so far
            // is returned.
            if (read <= 0) break
            acc.append(String(buffer, 0, read, charset))
            // The whole text read so far is searched after each chunk, so the loop stops on the
            // chunk that brings ETX.
            if (acc.indexOf(PosnetProtocol.ETX) >= 0) break
        }
        return acc.toString()
    }
}
