/*
 * Stand-in for the phone's screen and fingers: starts the app under Robolectric the way Android does
 * (DriverApplication, then MainActivity) against the replacements in stubs/, prints the texts on the
 * screen, saves a screenshot (Robolectric's native graphics), and then reads simple commands from
 * standard input until it ends. Started by tools/start.sh; the tests drive the app through AppScreen.
 */
package pl.raldavik.driver.stubs

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.util.ReflectionHelpers
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import pl.raldavik.driver.MainActivity
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.service.DriverSessionService
import stubs.camera.CameraStandIn
import stubs.keystore.FakeAndroidKeyStore
import stubs.location.FusedLocationStandIn
import stubs.maplibre.MapLibreStandIn
import stubs.posnet.PosnetPrinterStandIn

/** The replacements the start and the tests run the app against, on this machine, with the app's settings pointed at them. */
class StandIns private constructor(val servers: StubServers, val printer: PosnetPrinterStandIn) {
    fun stop() {
        servers.stop()
        printer.close()
    }

    companion object {
        fun start(app: Context, printerPort: Int = 6666, servers: StubServers = StubServers().start()): StandIns {
            servers.pointAppAt(app)
            val printer = PosnetPrinterStandIn(printerPort).start()
            return StandIns(servers, printer)
        }
    }
}

/** Installs the key store stand-in and points the app's settings at these servers and at the printer on this machine. */
fun StubServers.pointAppAt(app: Context): SecureSessionStore {
    FakeAndroidKeyStore.install()
    val servers = this
    return SecureSessionStore(app).apply {
        reposBaseUrl = servers.backendBaseUrl
        portalBaseUrl = servers.panelBaseUrl
        ingestKey = servers.ingestKey
        fiscalPosnetIp = "127.0.0.1"
    }
}

/** Gives the phone's active network internet, validated (online) or not; the app's network callbacks are not told. */
fun phoneNetwork(app: Context, validated: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/**
 * Puts a SIM in the phone: its subscription is the default for SMS, so the app's SmsManager knows its subscription
 * without Android's SMS service (which Robolectric lacks) and can divide a long text. Returns that SIM's SmsManager,
 * whose shadow records what the app sent.
 */
fun phoneSim(app: Context): SmsManager {
    if (SubscriptionManager.getDefaultSmsSubscriptionId() != SIM_SUBSCRIPTION_ID) {
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM_SUBSCRIPTION_ID)
    }
    return app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(SIM_SUBSCRIPTION_ID)
}

private const val SIM_SUBSCRIPTION_ID = 1

/** Gives the phone's active network validated internet or takes it away, and tells the app's network callbacks as Android does. */
fun phoneNetworkChanged(app: Context, validated: Boolean) {
    phoneNetwork(app, validated)
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val network = cm.activeNetwork!!
    shadowOf(cm).networkCallbacks.forEach {
        if (validated) it.onAvailable(network)
        it.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network)!!)
        if (!validated) it.onLost(network)
    }
}

/** The app on a screen that a test or a person can read and touch. */
class AppScreen(private val compose: ComposeTestRule) {
    lateinit var activity: ActivityController<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun launch(): AppScreen {
        // A new run is a new process: Robolectric keeps the view-model factory that the last test's
        // activity cached (with that test's Application) unless it is dropped here.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // The phone is online: its network has validated internet, which the app waits for.
        phoneNetwork(app, validated = true)
        phoneSim(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    /**
     * Lets the main looper, the Compose clock and the app's background work (network included) run until the
     * screen has not changed for a moment, at least [millis] and at most 8 s (or [millis]).
     */
    fun settle(millis: Long = 300) {
        val start = System.currentTimeMillis()
        var last = emptyList<String>()
        var stable = 0
        while (System.currentTimeMillis() - start < maxOf(8_000, millis)) {
            letTimePass()
            runStartedServices()
            compose.waitForIdle()
            Thread.sleep(100)
            val now = texts()
            stable = if (now == last) stable + 1 else 0
            last = now
            if (stable >= 4 && System.currentTimeMillis() - start >= millis) break
        }
    }

    /**
     * When set (the start does), the phone's clock keeps up with real time: the app's delayed work (retries, backoffs,
     * timers) falls due as on a phone. Robolectric's main looper clock otherwise stands still between the tests' own steps.
     */
    var clockFollowsRealTime = false
    private var clockAt = System.currentTimeMillis()

    private fun letTimePass() {
        val now = System.currentTimeMillis()
        if (clockFollowsRealTime && now > clockAt) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt))
        clockAt = now
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /**
     * Runs the services the app started and destroys the ones it stopped, as Android would; Robolectric itself only
     * records the start and the stop. A stopped service is dropped, so a later start creates it anew.
     */
    private fun runStartedServices() {
        generateSequence { shadowOf(app).nextStoppedService }.forEach { intent ->
            intent.component?.className?.let(services::remove)?.let { runCatching { it.destroy() } }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            val controller = running ?: Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            services[name] = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Ends the activity (its view model with it) and the services the app started, as closing the app does. */
    fun close() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        // Robolectric keeps a destroyed activity's views attached; detaching its content ends the Compose root,
        // so the next test's screen holds only its own app.
        activity.get().findViewById<ViewGroup>(android.R.id.content)?.removeAllViews()
        activity.pause().stop().destroy()
        DriverSessionService.liveSnapshot.value = SessionSnapshot()
    }

    /** Waits until [text] is on the screen, up to [timeoutMs]. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): Boolean = waitUntil(timeoutMs) { texts().any { it.contains(text) } }

    /** Lets the app run until [done] holds, up to [timeoutMs]; false if it never does. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            letTimePass()
            runStartedServices()
            compose.waitForIdle()
            Thread.sleep(100)
        }
        return false
    }

    /** Every text and content description on the screen, dialogs included, in drawing order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** While a dialog is open, only what the dialog shows: a phone's modal dialog covers the screen behind it. */
    private fun reachable(matcher: SemanticsMatcher): SemanticsMatcher =
        if (compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) matcher else matcher and hasAnyAncestor(isDialog())

    /** Taps the first node showing [label] (exactly that text if one does), scrolled into view first; inside an open dialog, the dialog's. */
    fun tap(label: String) {
        val exact = compose.onAllNodes(reachable(hasText(label) or hasContentDescription(label)))
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact
        else compose.onAllNodes(reachable(hasText(label, substring = true) or hasContentDescription(label, substring = true))))
            .onFirst().apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Taps a top-bar icon button (they have no label), counted from the left: 0 opens the drawer, 1 the QR scanner. */
    fun tapTopBarIcon(index: Int) {
        val unlabelled = compose.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))
        val bounds = unlabelled.fetchSemanticsNodes().map { it.boundsInRoot }
        unlabelled[bounds.indices.sortedBy { bounds[it].top * 10_000 + bounds[it].left }[index]].performClick()
        settle()
    }

    /** Opens the drawer and picks the destination whose label holds [page], scrolled into view first. */
    fun drawer(page: String) {
        tapTopBarIcon(0)
        compose.onAllNodes(hasClickAction() and hasText(page, substring = true)).onFirst()
            .apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /**
     * Replaces the text of the field labelled [label], or else of the focused field, or else of the first field;
     * inside an open dialog, the dialog's.
     */
    fun type(label: String?, text: String) {
        val focused = compose.onAllNodes(reachable(isFocused() and hasSetTextAction())).fetchSemanticsNodes().isNotEmpty()
        val field = reachable(when {
            label != null -> hasSetTextAction() and hasText(label, substring = true)
            focused -> isFocused() and hasSetTextAction()
            else -> hasSetTextAction()
        })
        compose.onAllNodes(field).onFirst().performTextReplacement(text)
        settle()
    }

    fun back() {
        activity.get().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Grants a runtime permission and resumes the activity, as returning from the system dialog does. */
    fun grant(permission: String) {
        shadowOf(app).grantPermissions(permission)
        activity.pause().resume()
        settle()
    }

    /** Takes the phone's internet away or brings it back, telling the app's network callbacks as Android does. */
    fun network(on: Boolean) {
        phoneNetworkChanged(app, validated = on)
        settle()
    }

    /** Turns on the setting that lets this app install packages and resumes the activity, as returning from it does. */
    fun allowPackageInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.pause().resume()
        settle()
    }

    /** Turns the phone's location (GPS) on or off and resumes the activity, as returning from the settings does. */
    fun location(on: Boolean) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)
        activity.pause().resume()
        settle()
    }

    /** Draws the activity's window with Robolectric's native graphics into a PNG. */
    fun screenshot(file: File) {
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The phone's Settings.Secure.ANDROID_ID. */
        const val ANDROID_ID = "5eed5eed5eed5eed"
    }
}

/** What the phone did besides its screen: toasts, activities started, SMS sent, notifications posted or changed. */
class PhoneEvents(private val app: Application) {
    private var toastsSeen = 0
    private val notifications = mutableMapOf<String, String>()

    /** Everything that happened since the last call, one line each. */
    fun sinceLast(): List<String> {
        val out = mutableListOf<String>()
        shadowOf(app).shownToasts.drop(toastsSeen).forEach {
            out += "toast: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}"
            toastsSeen++
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            out += "activity: action=${it.action} data=${it.data} type=${it.type}"
        }
        val sms = shadowOf(phoneSim(app))
        // The shadow keeps only the last text and the last multipart text, so several SMS sent
        // between two calls show as one of each.
        sms.lastSentTextMessageParams?.let { out += "SMS to ${it.destinationAddress}: ${it.text}" }
        sms.clearLastSentTextMessageParams()
        sms.lastSentMultipartTextMessageParams?.let { out += "SMS to ${it.destinationAddress}: ${it.parts.joinToString("")}" }
        sms.clearLastSentMultipartTextMessageParams()
        val active = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        notifications.keys.retainAll(active.map { "${it.tag}/${it.id}" }.toSet())
        active.forEach {
            val extras = it.notification.extras
            val shown = "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            if (notifications.put("${it.tag}/${it.id}", shown) != shown) out += "notification: $shown"
        }
        return out
    }
}

private const val HELP = "commands: tap TEXT | icon N (top-bar icon from the left, 0 the drawer) | type [LABEL=]TEXT | back | " +
    "grant PERMISSION | location on|off | network on|off | gps LAT LNG | qr TEXT (hold a QR code to the camera) | " +
    "map LAT LNG (move the pin map) | wait SECONDS | show"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriverStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val screen = AppScreen(compose).apply { clockFollowsRealTime = true }
        // tools/start.sh hands on its arguments (the replacements' own options, e.g. --seed FILE), one a line.
        val args = System.getProperty("driver.args", "").lines().filter(String::isNotBlank)
        val stands = StandIns.start(screen.app, servers = startStubServers(args))
        println("Backend ${stands.servers.backendBaseUrl}, panel ${stands.servers.panelBaseUrl}, Posnet 127.0.0.1:6666")
        screen.launch()
        val events = PhoneEvents(screen.app)
        val shot = File(System.getProperty("driver.screenshot", "target/screen.png"))
        fun show() {
            events.sinceLast().forEach(::println)
            println("---- screen ----")
            screen.texts().forEach(::println)
            runCatching { screen.screenshot(shot) }.onSuccess { println("(screenshot: $shot)") }
                .onFailure { println("(no screenshot: $it)") }
            println("----------------")
        }
        show()
        println(HELP)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            runCatching {
                when (cmd) {
                    "tap" -> screen.tap(arg)
                    "icon" -> screen.tapTopBarIcon(arg.trim().toInt())
                    "type" -> arg.split('=', limit = 2).let { if (it.size == 2) screen.type(it[0], it[1]) else screen.type(null, arg) }
                    "back" -> screen.back()
                    "grant" -> if (arg.endsWith("REQUEST_INSTALL_PACKAGES")) screen.allowPackageInstalls()
                        else screen.grant(if ('.' in arg) arg else "android.permission.$arg")
                    "location" -> screen.location(arg != "off")
                    "network" -> screen.network(arg != "off")
                    "gps" -> arg.split(' ').map(String::toDouble).let { FusedLocationStandIn.deliver(FusedLocationStandIn.fix(it[0], it[1])) }
                        .also { screen.settle() }
                    "qr" -> CameraStandIn.show(arg).also { screen.settle(1000) }
                    "map" -> arg.split(' ').map(String::toDouble).let { MapLibreStandIn.moveCentre(it[0], it[1]) }.also { screen.settle() }
                    "wait" -> screen.settle((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "show" -> Unit
                    else -> println(HELP)
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
            show()
        }
        stands.stop()
    }
}
