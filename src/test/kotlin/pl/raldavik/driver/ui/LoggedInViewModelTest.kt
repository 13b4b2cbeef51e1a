/*
 * Base for view-model tests: before each one it points the app at fresh stub servers with a stored
 * session for staff 101, sets a validated network, grants permissions, adds a SIM and turns
 * location on, then makes DriverViewModel. It then waits for the session service request, builds
 * that service and waits until the view model is online with delivery data. Teardown clears the
 * view model before destroying the service and stopping the servers.
 */
package pl.raldavik.driver.ui

import android.Manifest
import android.app.Application
import android.location.LocationManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.loopUntil
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.phoneNetworkChanged
import pl.raldavik.driver.stubs.phoneSim
import pl.raldavik.driver.stubs.pointAppAt

/** Jan Kowalski (101) signed in against the stand-ins; the view model on Home with the session service it started. */
abstract class LoggedInViewModelTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Started when the instance is built; JUnit builds one instance per test, so each test gets
     * its own servers.
     */
    protected val servers = StubServers().start()
    protected lateinit var store: SecureSessionStore
    protected lateinit var vm: DriverViewModel
    private val owner = ViewModelStore()
    private var service: ServiceController<DriverSessionService>? = null

    @Before fun signIn() {
        // The live snapshot belongs to the class, not an instance, so it carries over between
        // tests; it is reset so an earlier test's online state can't end the wait below at once.
        DriverSessionService.liveSnapshot.value = SessionSnapshot()
        store = servers.pointAppAt(app).apply {
            persistAuthSession(servers.state.issueToken(101), staffId = 101, staffName = "Jan Kowalski", accountId = 7)
        }
        network(validated = true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
        phoneSim(app)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        vm = ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory(app))[DriverViewModel::class.java]
        // Robolectric records started services without running them, so the test waits for the
        // request and creates the service from its intent itself.
        loopUntil { shadowOf(app).peekNextStartedService() != null }
        service = Robolectric.buildService(DriverSessionService::class.java, shadowOf(app).nextStartedService).create()
        loopUntil { vm.session.value.connection == ConnectionState.Online && vm.session.value.hasDeliveryData }
    }

    /** The active network with internet, validated (online) or not (offline); callbacks told as on a device. */
    protected fun network(validated: Boolean) = phoneNetworkChanged(app, validated)

    @After fun signOut() {
        owner.clear()
        service?.destroy()
        servers.stop()
    }
}
