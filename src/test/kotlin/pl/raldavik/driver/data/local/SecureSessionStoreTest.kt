/*
 * Checks SecureSessionStore under Robolectric, with FakeAndroidKeyStore installed before each test
 * so encryption has a key store to work with. Values written through one instance are read back
 * through a fresh one to prove they persist, and the raw preferences file is checked for plain
 * text.
 */
package pl.raldavik.driver.data.local

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.keystore.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecureSessionStoreTest {
    /**
     * This has to run before any SecureSessionStore is created.
     */
    @Before fun keyStore() = FakeAndroidKeyStore.install()

    @Test
    fun keepsSessionEncryptedAcrossInstancesAndLogoutKeepsDeviceSettings() {
        val app = RuntimeEnvironment.getApplication()
        SecureSessionStore(app).apply {
            persistAuthSession("tok-123", staffId = 42, staffName = "Jan", accountId = 7)
            completedDisplayFilter = "Last24Hours"
            reposBaseUrl = "http://127.0.0.1:9"
        }
        val again = SecureSessionStore(app)
        assertEquals("tok-123", again.authToken)
        assertEquals(42L, again.staffId)
        assertEquals("Jan", again.staffName)
        assertEquals(7L, again.accountId)
        assertTrue(again.isLoggedIn)
        // Reads the raw file behind the store and expects neither the token nor its key name in
        // clear, so both keys and values are stored encrypted.
        val raw = app.getSharedPreferences("raldavik_driver_secure", Context.MODE_PRIVATE).all.toString()
        assertFalse(raw.contains("tok-123") || raw.contains("auth_token"))

        // clearAuth drops only the session: a fresh instance is logged out but still reads the
        // display filter and the repository URL.
        again.clearAuth()
        SecureSessionStore(app).let {
            assertFalse(it.isLoggedIn)
            assertNull(it.authToken)
            assertEquals("Last24Hours", it.completedDisplayFilter)
            assertEquals("http://127.0.0.1:9", it.reposBaseUrl)
        }
    }
}
