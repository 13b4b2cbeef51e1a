/*
 * Tests DriverViewModel against the test servers from a logged-out start. Covers the startup
 * gates, SMS login and logout, settings persistence, and list refreshing with a running
 * DriverSessionService. View models come from newVm() so @After can cancel their scopes. setUp
 * resets the shared liveSnapshot and enables location before any view model exists.
 */
package pl.raldavik.driver.ui

import android.Manifest
import android.app.Application
import android.location.LocationManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.service.loopUntil
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.pointAppAt
import pl.raldavik.driver.ui.DriverViewModel.Screen

@RunWith(RobolectricTestRunner::class)
class DriverViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = StubServers().start()
    private lateinit var store: SecureSessionStore

    @Before fun setUp() {
        // liveSnapshot is shared by the process, so a fresh SessionSnapshot keeps state from an
        // earlier test out of this one.
        DriverSessionService.liveSnapshot.value = SessionSnapshot()
        store = servers.pointAppAt(app)
        // Done before any view model is built, since the first test expects the Permissions gate
        // without calling refreshGates.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    private val vms = mutableListOf<DriverViewModel>()
    private fun newVm() = DriverViewModel(app).also { vms += it }

    // A view model left running would keep reacting to the shared live snapshot in later tests.
    @After fun stop() {
        vms.forEach { it.viewModelScope.cancel() }
        servers.stop()
    }

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test fun gatesGoFromPermissionsToLoginAndToUpdateRequiredAboveTheMinimum() {
        val vm = newVm()
        loopUntil { vm.screen.value == Screen.Permissions }
        grantLocation()
        vm.refreshGates()
        loopUntil { vm.screen.value == Screen.Login }

        servers.state.minVersionCode = 39
        vm.refreshGates()
        loopUntil { vm.screen.value == Screen.UpdateRequired }
    }

    @Test fun smsCodeAndLoginLandOnHomeWithStaffAndPrintersAndLogoutReturnsToLogin() {
        grantLocation()
        val vm = newVm()
        loopUntil { vm.screen.value == Screen.Login }
        // A code with no digits is rejected at once, as the assertion follows without waiting.
        vm.loginWithAuthCode(" - ")
        assertEquals("Podaj kod (do 9 cyfr)", vm.loginError.value)

        vm.requestSmsCode(" +48 600 100 200 ")
        loopUntil { vm.smsCodeSent.value }
        // The phone number reaches the server with spaces and the plus sign removed.
        assertEquals(listOf("48600100200"), servers.state.smsRequests)
        vm.loginWithAuthCode("111111")
        loopUntil { vm.loginError.value == "Nieprawidłowy lub wygasły kod logowania" }
        assertNull(store.authToken)

        // A space inside the code is accepted. The staff name and id then come from the server,
        // not from anything typed.
        vm.loginWithAuthCode("123 456")
        loopUntil { vm.screen.value == Screen.Home && vm.fiscalPrinters.value.isNotEmpty() }
        assertEquals("Jan Kowalski", vm.staffName)
        assertEquals(101L, vm.staffId)
        assertEquals(listOf(301L), vm.fiscalPrinters.value.map { it.id })

        vm.logout()
        // Logout is checked without waiting. Fresh SecureSessionStore instances confirm that the
        // token and staff id were cleared from storage, not only in memory.
        assertEquals(Screen.Login, vm.screen.value)
        assertNull(SecureSessionStore(app).authToken)
        assertEquals(0L, SecureSessionStore(app).staffId)
    }

    @Test fun settingsAreStoredAndReadBackByANewViewModel() {
        grantLocation()
        // Each setting is the inverse of its stored value, so the test holds whatever the defaults
        // are.
        val flipped = listOf(!store.enableSounds, !store.allowMultipleReceipts, !store.notifyNewDeliveries, !store.fiscalTestNonFiscalPrints)
        newVm().apply {
            setEnableSounds(flipped[0])
            setAllowMultipleReceipts(flipped[1])
            setNotifyNewDeliveries(flipped[2])
            setFiscalTestNonFiscalPrints(flipped[3])
            setCompletedFilter(CompletedDisplayFilter.entries.last())
        }
        val vm = newVm()
        // Read without waiting: a new view model must load the stored settings when it is created.
        assertEquals(flipped, listOf(vm.enableSounds.value, vm.allowMultipleReceipts.value, vm.notifyNewDeliveries.value, vm.fiscalTestNonFiscalPrints.value))
        assertEquals(CompletedDisplayFilter.entries.last(), vm.completedFilter.value)
    }

    @Test fun refreshListsBringsTheServersLists() {
        grantLocation()
        // Saving the session first lets the view model go straight to Home.
        store.persistAuthSession(servers.state.issueToken(101), staffId = 101, staffName = "Jan Kowalski", accountId = 7)
        val vm = newVm()
        loopUntil { vm.screen.value == Screen.Home }
        val service = Robolectric.buildService(DriverSessionService::class.java).create()
        try {
            loopUntil { vm.session.value.connection == ConnectionState.Online && vm.session.value.myTrips.isNotEmpty() }
            assertTrue(vm.session.value.myTrips.none { it.id == "502" })
            // Assigned on the server without a push: only a refresh brings it.
            servers.state.trips[502L] = JsonObject(servers.state.trips[502L]!! + ("driverId" to JsonPrimitive(101)))
            vm.refreshLists()
            loopUntil { vm.session.value.myTrips.any { it.id == "502" } }
            assertNotNull(vm.session.value.myTrips.find { it.id == "501" })
        } finally {
            // Destroyed in finally, so the service does not outlive a failed assertion.
            service.destroy()
        }
    }
}
