package pl.raldavik.driver.data.repos

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pl.raldavik.driver.data.model.ConnectionState

// Events from a socket whose generation is no longer current are ignored.
internal class ReposWsClientOpenSocketListener(
    private val gen: Int,
    private val client: ReposWsClient,
    private val token: String,
) : WebSocketListener() {
    /**
     * Authentication is sent as the first frame once the socket opens, using the token captured
     * when this listener was created.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (gen != client.socketGeneration.get()) return
        Log.i("ReposWs", "WS open")
        client.send(webSocket, client.buildAuthenticateJson(token))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (gen != client.socketGeneration.get()) return
        client.handleMessage(webSocket, text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        if (gen != client.socketGeneration.get()) return
        // Echoing the close completes the closing handshake from this side.
        webSocket.close(code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (gen != client.socketGeneration.get()) return
        Log.w("ReposWs", "WS closed $code $reason")
        client.reportWsIssue(
            "WebSocket closed $code $reason",
            "ws_closed",
            "warn",
            mapOf("closeCode" to code.toString(), "closeReason" to reason),
        )
        client._connection.value = ConnectionState.Offline
        client.scheduleReconnect()
    }

    /**
     * Like onClosed, a failure marks the client Offline and schedules a reconnect; responseCode is
     * null when no HTTP response arrived.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (gen != client.socketGeneration.get()) return
        Log.e("ReposWs", "WS failure: ${t.message}")
        client.reportWsIssue(
            t.message ?: "WebSocket failure",
            "ws_transport_failure",
            "warn",
            mapOf("responseCode" to response?.code?.toString()),
        )
        client._connection.value = ConnectionState.Offline
        client.scheduleReconnect()
    }
}
