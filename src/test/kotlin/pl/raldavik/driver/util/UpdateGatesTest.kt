/*
 * Checks the update gates against one manifest (minimum 38, latest 40) and the install-packages
 * gate under Robolectric. The second test flips the shadow package manager's install permission
 * and checks the intent that opens the unknown-sources settings.
 */
package pl.raldavik.driver.util

import android.app.Application
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.model.VersionManifest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateGatesTest {
    @Test
    fun forcedUpdateBelowMinimumAndSoftUpdateBelowLatest() {
        val manifest = VersionManifest(minVersionCode = 38, latestVersionCode = 40, apkUrl = "app.apk")
        // A version of 37 is below the minimum of 38, so it is blocked; the minimum itself is not
        // blocked.
        assertTrue(UpdateGateLogic.isBlocked(37, manifest))
        assertFalse(UpdateGateLogic.isBlocked(38, manifest))
        assertTrue(UpdateGateLogic.isSoftUpdateAvailable(38, manifest))
        // A version of 37 is already blocked, so no soft update is offered; a version of 40
        // already equals the latest.
        assertFalse(UpdateGateLogic.isSoftUpdateAvailable(37, manifest))
        assertFalse(UpdateGateLogic.isSoftUpdateAvailable(40, manifest))
    }

    @Test
    fun installGateFollowsTheUnknownSourcesSetting() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow package manager sets what PackageManager.canRequestPackageInstalls returns
        // for the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(InstallPackagesGate.canInstallPackages(app))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(InstallPackagesGate.canInstallPackages(app))
        val intent = InstallPackagesGate.intentManageUnknownSources(app)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings intent targets this app through a "package:" URI.
        assertEquals("package:${app.packageName}", intent.dataString)
    }
}
