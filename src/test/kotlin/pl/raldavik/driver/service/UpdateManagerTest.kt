/*
 * Exercises UpdateManager against the test servers. check() compares the app with the server's
 * minimum and latest version codes. downloadAndInstall fetches the APK, verifies its SHA-256 and
 * hands an install intent to a callback. Server state is changed between calls to steer each case.
 */
package pl.raldavik.driver.service

import android.app.Application
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.stubs.StubServers
import pl.raldavik.driver.stubs.pointAppAt
import pl.raldavik.driver.util.UpdateGateLogic

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = StubServers().start()
    private lateinit var updates: UpdateManager

    @Before fun setUp() {
        // FileProvider keeps each authority's roots for the process; every Robolectric test has its own data folder.
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        val store = servers.pointAppAt(app)
        updates = UpdateManager(app, ReposApiClient(store), store)
    }

    @After fun stop() = servers.stop()

    /**
     * With minimum 39 the check must block. Lowering it to 30 lifts the block, while latest 40
     * stays above 38, the version given to isSoftUpdateAvailable.
     */
    @Test fun versionCheckForcesBelowTheMinimumAndOffersALaterLatest() = runBlocking {
        servers.state.minVersionCode = 39
        servers.state.latestVersionCode = 40
        assertTrue(updates.check().blocked)

        servers.state.minVersionCode = 30
        val soft = updates.check()
        assertFalse(soft.blocked)
        assertTrue(UpdateGateLogic.isSoftUpdateAvailable(38, soft.manifest!!))
    }

    @Test fun downloadIsRefusedOnAChecksumMismatchAndOtherwiseOpensTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        servers.state.latestVersionCode = 40
        val manifest = runBlocking { updates.check().manifest!! }
        val launched = mutableListOf<Intent>()
        // async runs on Dispatchers.Main, which under Robolectric only makes progress while
        // loopUntil idles the main looper. await is reached only after completion, so runBlocking
        // returns at once instead of stalling that looper.
        fun download() = CoroutineScope(Dispatchers.Main).async { updates.downloadAndInstall(manifest, {}) { launched += it } }
            .also { d -> loopUntil { d.isCompleted } }.let { runBlocking { it.await() } }

        servers.state.corruptApk = true
        // A corrupted APK yields the checksum error and never reaches the installer callback.
        assertEquals(UpdateManager.DownloadInstallResult.Error("Suma SHA-256 nie zgadza się"), download())
        assertTrue(launched.isEmpty())

        servers.state.corruptApk = false
        assertEquals(UpdateManager.DownloadInstallResult.Success, download())
        val install = launched.single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file name carries the latest version code 40, and the URI goes through the app's
        // FileProvider authority, which is why the read grant checked next is needed.
        assertEquals("content://pl.raldavik.driver.fileprovider/ota_updates/driver-40.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
