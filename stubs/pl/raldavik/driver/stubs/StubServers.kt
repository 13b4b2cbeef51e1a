// Stand-ins of the restaurant backend (BackendStub) and of the courier panel (PanelStub), sharing one StubState,
// on 127.0.0.1 at ports of their choosing. Tests: StubServers().start(), point the app's settings at the URLs,
// read or change `state`, stop(). On its own: `main` prints the URLs and serves until killed (see README).
package pl.raldavik.driver.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ServerSocketFactory
import okhttp3.mockwebserver.MockWebServer

class StubServers(seed: File = StubState.DEFAULT_SEED, val ingestKey: String = DEFAULT_INGEST_KEY) {
    val state = StubState.load(seed, ingestKey)
    private val backendStub = BackendStub(state)
    private val accepted = ConcurrentHashMap.newKeySet<Socket>()
    private val backend = MockWebServer().apply {
        dispatcher = backendStub
        // Keeps the backend's accepted connections, so that dropSockets can cut them as a network loss would.
        serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket(): ServerSocket = object : ServerSocket() {
                override fun accept(): Socket = Socket().also { implAccept(it); accepted.removeIf(Socket::isClosed); accepted += it }
            }
            // These overloads throw instead of returning a bound ServerSocket as
            // javax.net.ServerSocketFactory's would; only the unbound createServerSocket() works,
            // which MockWebServer calls and then binds itself.
            override fun createServerSocket(port: Int) = unsupported()
            override fun createServerSocket(port: Int, backlog: Int) = unsupported()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = unsupported()
        }
    }
    private val panel = MockWebServer().apply { dispatcher = PanelStub(state) }

    fun start(backendPort: Int = 0, panelPort: Int = 0): StubServers = apply {
        backend.start(LOOPBACK, backendPort)
        panel.start(LOOPBACK, panelPort)
    }

    /** Restaurant backend base address; the app's paths hang below it. */
    val backendBaseUrl get() = "http://127.0.0.1:${backend.port}"
    val rpcUrl get() = "$backendBaseUrl/api/v1/ros/rpc"
    val unauthRpcUrl get() = "$backendBaseUrl/api/v1/ros_unauth/rpc"
    val locationUrl get() = "$backendBaseUrl/api/v1/ros/location"
    val wsUrl get() = "ws://127.0.0.1:${backend.port}/api/v1/ros/ws"
    val panelBaseUrl get() = "http://127.0.0.1:${panel.port}"
    val versionUrl get() = "$panelBaseUrl/driver-app/version.json"

    /** Open WebSocket sessions (with the staff each authenticated as, its subscriptions and heartbeat answers). */
    val sessions: List<BackendStub.Session> get() = backendStub.sessions.toList()

    /** Sends a Heartbeat on every open socket. */
    fun heartbeat() = backendStub.heartbeat()

    /** Cuts every backend connection (WebSockets included) as a lost network would; clients see a failure. */
    fun dropSockets() = accepted.forEach { runCatching { it.close() } }

    fun stop() {
        dropSockets()
        backend.shutdown()
        panel.shutdown()
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("MockWebServer binds the socket itself")

    companion object {
        const val DEFAULT_INGEST_KEY = "stub-ingest-key"
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
    }
}

/** Starts the stand-ins as [args] ask: [--backend-port N] [--panel-port N] [--seed FILE] [--ingest-key KEY]; 0 or none picks free ports. */
fun startStubServers(args: List<String>): StubServers {
    val opts = args.chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    return StubServers(opts["seed"]?.let(::File) ?: StubState.DEFAULT_SEED, opts["ingest-key"] ?: StubServers.DEFAULT_INGEST_KEY)
        .start(opts["backend-port"]?.toInt() ?: 0, opts["panel-port"]?.toInt() ?: 0)
}

fun main(args: Array<String>) {
    val servers = startStubServers(args.toList())
    Runtime.getRuntime().addShutdownHook(Thread { servers.stop() })
    println("Restaurant backend stand-in: ${servers.backendBaseUrl}")
    println("  RPC ${servers.rpcUrl}  (unauthenticated: ${servers.unauthRpcUrl})")
    println("  location ${servers.locationUrl}  WebSocket ${servers.wsUrl}")
    println("Panel stand-in: ${servers.panelBaseUrl}  version.json ${servers.versionUrl}  ingest key: ${servers.ingestKey}")
    servers.state.staff.values.forEach { println("  driver ${it.s("fullName")}: phone ${it.s("phoneNumber")}, login code ${it.s("loginCode")}") }
    println("Serving until killed (Ctrl+C).")
    Thread.currentThread().join()
}
