/*
 * Checks whether a TCP connection to a Posnet host can be opened and reports the outcome as a
 * Result value instead of throwing. The work runs on the IO dispatcher, so callers can use it from
 * any coroutine. A blank host returns a failure without touching the network, and a failed connect
 * carries the exception's message or a fixed fallback.
 */
package pl.raldavik.driver.util

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PosnetConnectionTester {

    private const val DEFAULT_TIMEOUT_MS = 5_000

    const val DEFAULT_POSNET_PORT = 6666

    suspend fun testTcp(
        host: String,
        port: Int = DEFAULT_POSNET_PORT,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Result = withContext(Dispatchers.IO) {
        // The host is trimmed so that stray spaces from input do not break resolution, and the
        // trimmed form is what every Result reports.
        val trimmed = host.trim()
        if (trimmed.isEmpty()) {
            return@withContext Result(
                ok = false,
                host = trimmed,
                port = port,
                message = "Brak adresu IP Posnet",
            )
        }

        // Any exception from connect, such as a timeout or an unresolved host, ends up in
        // onFailure. The socket is closed right after connecting, so only reachability is tested
        // and no data is sent.
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(trimmed, port), timeoutMs)
            }
        }.fold(
            onSuccess = {
                Result(
                    ok = true,
                    host = trimmed,
                    port = port,
                    message = "Połączenie TCP OK ($trimmed:$port)",
                )
            },
            onFailure = {
                Result(
                    ok = false,
                    host = trimmed,
                    port = port,
                    message = it.message?.takeIf(String::isNotBlank)
                        ?: "Brak połączenia z Posnet",
                )
            },
        )
    }

    data class Result(
        val ok: Boolean,
        val host: String,
        val port: Int,
        val message: String,
    )
}
