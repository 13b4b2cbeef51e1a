// Stand-in for the restaurant backend (RePOS) as the app's ReposApiClient and ReposWsClient reach it:
// JSON-RPC over HTTP (/api/v1/ros/rpc, /api/v1/ros_unauth/rpc), the location upload (/api/v1/ros/location)
// and the live WebSocket (/api/v1/ros/ws: Authenticate, SyncAll, SubscribeLiveQuery, Heartbeat, Update).
// The HTTP and WebSocket plumbing is okhttp's MockWebServer; the answers come from StubState.
package pl.raldavik.driver.stubs

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class BackendStub(private val state: StubState) : Dispatcher() {

    /** One open WebSocket: the staff it authenticated as and its live-query subscriptions (query -> id). */
    class Session(val ws: WebSocket) {
        @Volatile var token: String? = null
        @Volatile var staffId: Long? = null
        val subscriptions = java.util.concurrent.ConcurrentHashMap<String, String>()
        val heartbeatResponses = AtomicInteger()
    }

    val sessions = CopyOnWriteArrayList<Session>()

    init {
        state.onChange = { query -> push(query) }
        state.onRevoke = { token ->
            sessions.filter { it.token == token }.forEach { send(it, j("tag" to "Error", "error" to j("msg" to "Token expired"))) }
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true) && path == "/api/v1/ros/ws") {
            return MockResponse().withWebSocketUpgrade(listener())
        }
        if (request.method != "POST") return json(405, j("error" to "Method not allowed"))
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()) }.getOrNull()
        return when (path) {
            "/api/v1/ros_unauth/rpc" -> rpc(request, body, null)
            "/api/v1/ros/rpc" -> state.staffForToken(token(request.getHeader("Authorization")))
                ?.let { rpc(request, body, it) } ?: unauthorized()
            "/api/v1/ros/location" -> {
                val staffId = state.staffForToken(token(request.getHeader("Authorization"))) ?: return unauthorized()
                val fixes = body as? JsonArray ?: return json(400, j("error" to "Expected a JSON array of locations"))
                val code = state.recordLocations(staffId, fixes)
                if (code == 285) MockResponse().setResponseCode(285) else json(code, j("ok" to true, "stored" to fixes.size))
            }
            else -> json(404, j("error" to "Not found"))
        }
    }

    private fun rpc(request: RecordedRequest, body: Any?, caller: Long?): MockResponse {
        val method = (body as? JsonObject)?.s("method") ?: request.requestUrl?.encodedQuery
            ?: return json(400, state.rpcError(-32600, "Invalid request"))
        val params = (body as? JsonObject)?.o("params") ?: JsonObject(emptyMap())
        return json(200, state.rpc(method, params, caller))
    }

    private fun unauthorized() = json(401, j("id" to "1", "error" to j("code" to 401, "message" to "Unauthorized: invalid token")))

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    /** The token of an `Authorization: Token token="…"` header. */
    private fun token(header: String?): String? = header?.let { Regex("token=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }

    private fun send(s: Session, msg: JsonObject) = s.ws.send(msg.toString())

    private fun push(query: String) {
        val data = state.liveQuery(query) ?: return
        sessions.forEach { s -> s.subscriptions[query]?.let { id -> send(s, j("tag" to "Update", "id" to id, "query" to query, "value" to data)) } }
    }

    /** Sends a Heartbeat on every open socket; each client answers with HeartbeatResponse. */
    fun heartbeat() = sessions.forEach { send(it, j("tag" to "Heartbeat")) }

    private fun listener() = object : WebSocketListener() {
        lateinit var session: Session

        override fun onOpen(webSocket: WebSocket, response: Response) {
            session = Session(webSocket).also { sessions += it }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val tag = msg.s("tag") ?: msg.s("type")
            val s = session
            if (s.staffId == null && tag != "Authenticate") {
                send(s, j("tag" to "Error", "error" to j("msg" to "Expected authentication message, got something else")))
                return
            }
            when (tag) {
                "Authenticate" -> {
                    val auth = msg.a("headers").orEmpty().map { it.jsonArray }
                        .firstOrNull { (it[0] as JsonPrimitive).content.equals("Authorization", ignoreCase = true) }
                    val token = token((auth?.get(1) as? JsonPrimitive)?.content)
                    val staffId = state.staffForToken(token)
                    if (staffId == null) {
                        send(s, j("tag" to "AuthenticationFailed", "error" to j("msg" to "Invalid token")))
                        webSocket.close(1008, "Authentication failed")
                    } else {
                        s.token = token
                        s.staffId = staffId
                        send(s, j("tag" to "Authenticated", "staffId" to staffId))
                    }
                }
                "SyncAll" -> send(s, j("tag" to "SyncAllOk", "syncId" to msg.s("syncId")))
                "SubscribeLiveQuery" -> {
                    val query = msg.s("query").orEmpty()
                    val id = msg.s("id").orEmpty()
                    // Under the state's lock, so no change slips between the first data and the later pushes.
                    synchronized(state) {
                        val data = state.liveQuery(query)
                        if (data == null) {
                            send(s, j("tag" to "SubscriptionError", "id" to id, "error" to j("msg" to "Unknown live query $query")))
                        } else {
                            s.subscriptions[query] = id
                            send(s, j("tag" to "SubscriptionOk", "id" to id, "query" to query))
                            send(s, j("tag" to "Update", "id" to id, "query" to query, "value" to data))
                        }
                    }
                }
                "UnsubscribeLiveQuery" -> s.subscriptions.values.remove(msg.s("id"))
                "Heartbeat" -> send(s, j("tag" to "HeartbeatResponse"))
                "HeartbeatResponse" -> s.heartbeatResponses.incrementAndGet()
                else -> send(s, j("tag" to "Error", "error" to j("msg" to "Unknown message $tag")))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sessions.remove(session)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sessions.remove(session)
        }
    }
}
