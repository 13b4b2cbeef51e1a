/*
 * Checks that PermissionGpsGate needs both fine location permission and system location on, and
 * that losing location yields a policy event.
 */
package pl.raldavik.driver.util

import android.Manifest
import android.app.Application
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionGpsGateTest {
    @Test
    fun gateNeedsFineLocationAndSystemLocationAndLossIsAPolicyEvent() {
        val app = RuntimeEnvironment.getApplication()
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        val granted = PermissionGpsGate.check(app)
        assertTrue(granted.isSatisfied)
        // Background location stays unset yet the gate is satisfied, so it isn't required.
        assertFalse(granted.backgroundLocation)

        shadowOf(lm).setLocationEnabled(false)
        val gpsOff = PermissionGpsGate.check(app)
        assertFalse(gpsOff.isSatisfied)
        // Going from both earlier flags true to a state with location off gives exactly one event,
        // gps_turned_off.
        assertEquals(listOf("gps_turned_off"), LocationPolicyMonitor.eventsForTransition(true, true, gpsOff).map { it.errorCode })
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Denying the permission clears fineLocation in the next check.
        assertFalse(PermissionGpsGate.check(app).fineLocation)
    }
}
