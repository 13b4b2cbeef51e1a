/*
 * Contract for talking to a Posnet printer: several frame exchanges in one session, or one frame
 * and its reply.
 */
package pl.raldavik.driver.data.fiscal.posnet

import pl.raldavik.driver.data.fiscal.FiscalAddPrinterPayload.DEFAULT_POSNET_PORT

interface PosnetTransport {
    suspend fun <T> executeSession(
        host: String,
        port: Int = DEFAULT_POSNET_PORT,
        block: suspend (PosnetSession) -> T,
    ): T

    suspend fun sendFrame(host: String, frame: String, port: Int = DEFAULT_POSNET_PORT): String
}
