package pl.raldavik.driver.ui

import android.Manifest
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.stubs.AppScreen
import pl.raldavik.driver.stubs.StandIns
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.l
import pl.raldavik.driver.stubs.o
import pl.raldavik.driver.stubs.s
import pl.raldavik.driver.util.NotDeliveredReason

/** Home through the app's start: duty gate, drawer counts, the trip and job lists with their actions and dialogs, settings, connection gate. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = AppScreen(compose)
    private lateinit var stands: StandIns
    /**
     * Only the connection-gate test sets this; teardown stops it when set, so servers started
     * mid-test don't outlive the test.
     */
    private var restarted: StubServers? = null
    private val state get() = stands.servers.state

    @Before fun signedIn() {
        stands = StandIns.start(screen.app, printerPort = 0)
        shadowOf(screen.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
        SecureSessionStore(screen.app).persistAuthSession(state.issueToken(101), 101, "Jan Kowalski", 7)
    }

    @After fun stop() {
        screen.close()
        stands.stop()
        restarted?.stop()
    }

    /** Lets the app run until [done] holds, up to 15 s. */
    private fun eventually(done: () -> Boolean) = check(screen.waitUntil(15_000, done)) { "not reached; screen: ${screen.texts()}" }

    /**
     * Matches by prefix: each wanted text must begin some shown text, so a drawer label matches
     * whatever count follows it; with no texts given it is true.
     */
    private fun shows(vararg texts: String) = screen.texts().let { shown -> texts.all { t -> shown.any { it.startsWith(t) } } }

    @Test fun dutyGateStartsWorkAndEachActionChangesTheLists() {
        screen.launch()
        assertTrue(screen.texts().toString(), screen.waitFor("Jesteś poza pracą"))
        screen.tap("Wejdź do pracy")
        // Waits for both the server record, where onDuty is kept as the string "true", and the
        // on-duty label, so the request must have landed and the UI refreshed.
        eventually { state.staff[101L]!!.s("onDuty") == "true" && shows("W pracy") }
        assertTrue(screen.texts().toString(), shows("Mój kurs (1)", "Nieprzypisane dostawy (2)", "Nieprzypisane kursy (1)",
            "Dostawy zrealizowane (1)", "Dostawy niezrealizowane", "Brakujące lokalizacje", "Ustawienia", "Profil Kierowcy"))
        assertTrue(shows("Kurs 1 · Oczekujący · 0/1 dostaw", "A12", "Lipowa 3/9B", "PIZZA Mała x1, Coca-Cola 0,5 l x2"))

        screen.tap("Podgląd")
        // The preview lists the order's items as the order details give them, not the list's short summary.
        assertTrue(screen.texts().toString(), shows("Zamówienie · A12", "Pizza Margherita 30 cm x1", "Coca-Cola 0,5 l x2"))
        screen.tap("Zamknij")

        // Starting the trip moves trip 501 to InProgress on the server; Delivered then marks job
        // 7001 and lifts the completed count from 1 to 2.
        screen.tap("Rozpocznij kurs")
        eventually { state.trips[501L]!!.s("status") == "InProgress" && shows("Kurs 1 · W trasie") }
        screen.tap("Dostarczone")
        eventually { state.jobs[7001L]!!.s("status") == "Delivered" && shows("Dostawy zrealizowane (2)") }

        screen.drawer("Nieprzypisane dostawy")
        assertTrue(screen.texts().toString(), shows("A13", "3 Maja 12", "A14"))
        screen.tap("Przypisz do mnie")
        // The job holds no driver itself: the check follows its tripId to the trip and reads that
        // trip's driverId, while the unassigned count drops from 2 to 1.
        eventually { state.jobs[7002L]!!.l("tripId")?.let { state.trips[it]!!.l("driverId") } == 101L && shows("Nieprzypisane dostawy (1)") }

        screen.drawer("Mój kurs")
        // The trip is started again before the not-delivered action shows for job 7002.
        screen.tap("Rozpocznij kurs")
        eventually { shows("Niedostarczone") }
        screen.tap("Niedostarczone")
        assertTrue(screen.waitFor("Klient niedostępny"))
        screen.tap(NotDeliveredReason.NOT_HOME.reasonLabel)
        screen.tap("Potwierdź")
        eventually { state.jobs[7002L]!!.s("status") == "NotDelivered" && shows("Dostawy niezrealizowane (1)") }
        // The reason is picked by its label, and the server keeps that label text as
        // failureReason.reason.
        assertEquals(NotDeliveredReason.NOT_HOME.reasonLabel, state.jobs[7002L]!!.o("failureReason")!!.s("reason"))
    }

    @Test fun settingsPersistOverARestartAndLogoutAsksFirstThenLoginReconnects() {
        screen.launch()
        screen.drawer("Ustawienia")
        screen.tap("Dźwięki")
        screen.tap("Wiele paragonów do zamówienia")
        // The completed filter starts on Today; tapping its label opens the choices and the next
        // tap picks the hide option, which the relaunch shows kept.
        screen.tap("Zrealizowane: Tylko dzisiaj")
        screen.tap("Ukryj zakończone i anulowane")

        screen.close()
        screen.launch()
        screen.drawer("Ustawienia")
        // Indexed in node order, so these checks depend on the order the switches are laid out in.
        val switches = compose.onAllNodes(isToggleable())
        switches[0].assertIsOff()
        switches[1].assertIsOn()
        switches[2].assertIsOn()
        assertTrue(shows("Zrealizowane: Ukryj zakończone i anulowane"))

        screen.tap("Wyloguj")
        // The first tap only asks for confirmation; the dialog's button has the same label, and
        // the second tap signs out.
        assertTrue(shows("Wylogować?"))
        screen.tap("Wyloguj")
        assertTrue(screen.waitFor("Zaloguj w apce"))
        // Signing in again brings up a new session: the service that the logout stopped starts anew.
        screen.type("Kod z panelu", "123456")
        screen.tap("Zaloguj w apce")
        assertTrue(screen.texts().toString(), screen.waitFor("Jesteś poza pracą", timeoutMs = 20_000))
    }

    @Test fun withTheServerDownTheConnectionGateRetriesOnceItIsBack() {
        // Ports are read before the stop so the restarted servers listen at the same addresses the
        // app is already pointed at.
        val backend = URI(stands.servers.backendBaseUrl).port
        val panel = URI(stands.servers.panelBaseUrl).port
        // Stopped before launch, so the app's first connection attempt already fails.
        stands.servers.stop()
        screen.launch()
        assertTrue(screen.texts().toString(), screen.waitFor("Brak połączenia z serwerem", timeoutMs = 20_000))

        // The restarted backend still knows the sessions it had given out.
        restarted = StubServers().start(backend, panel).also { it.state.tokens.putAll(state.tokens) }
        screen.tap("Spróbuj ponownie")
        assertTrue(screen.texts().toString(), screen.waitFor("Jesteś poza pracą", timeoutMs = 20_000))
        assertTrue(shows("Mój kurs (1)", "Nieprzypisane dostawy (2)"))
    }
}
