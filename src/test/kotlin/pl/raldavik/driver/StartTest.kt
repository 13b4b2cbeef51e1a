package pl.raldavik.driver

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.raldavik.driver.stubs.AppScreen
import pl.raldavik.driver.stubs.StandIns

/** The app as Android starts it (DriverApplication, then MainActivity) against the stand-ins: the gates, the login and the device relink. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var screen: AppScreen
    private lateinit var stands: StandIns

    @Before fun setUp() {
        screen = AppScreen(compose)
        stands = StandIns.start(screen.app, printerPort = 0)
    }

    @After fun tearDown() {
        screen.close()
        stands.stop()
    }

    /**
     * The steps depend on each other: login only shows after fine location is granted, and the
     * wrong code is tried before the right one.
     */
    @Test fun permissionsThenLoginReachesHomeAndAForcedUpdateBlocksIt() {
        screen.launch()
        assertTrue(screen.texts().toString(), screen.waitFor("Zezwól na lokalizację"))
        screen.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(screen.texts().toString(), screen.waitFor("Zaloguj w apce"))
        // An empty code can't be sent: the field takes digits only and the button waits for one.
        screen.type("Kod z panelu", "abc")
        compose.onNodeWithText("Zaloguj w apce").assertIsNotEnabled()

        screen.type("Kod z panelu", "999999")
        screen.tap("Zaloguj w apce")
        // A wrong code keeps the login screen up with an error and doesn't sign in.
        assertTrue(screen.waitFor("Nieprawidłowy lub wygasły kod logowania"))

        screen.type("Kod z panelu", "123456")
        screen.tap("Zaloguj w apce")
        assertTrue(screen.waitFor("Jan Kowalski", timeoutMs = 20_000))

        // A forced update served later blocks the app the next time it comes to the front.
        stands.servers.state.latestVersionCode = 40
        stands.servers.state.minVersionCode = 39
        // Pausing and resuming brings the activity back to the front, which runs the version check
        // again.
        screen.activity.pause().resume()
        assertTrue(screen.texts().toString(), screen.waitFor("Wymagana aktualizacja"))
    }

    @Test fun aPhoneThePanelHasLinkedComesUpSignedInWithoutACode() {
        stands.servers.state.linkDevice(AppScreen.ANDROID_ID, 101)
        // Granting before launch skips the prompt. For a linked device, no code screen should
        // appear at all.
        shadowOf(screen.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.launch()
        assertTrue(screen.texts().toString(), screen.waitFor("Jesteś poza pracą", timeoutMs = 20_000))
    }
}
