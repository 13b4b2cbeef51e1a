/*
 * Checks the keep-alive alarm loop. scheduleNext sets one alarm KEEPALIVE_INTERVAL_MS ahead. While
 * a token is stored, firing it starts DriverSessionService and one alarm remains. Once the auth is
 * cleared, firing starts nothing and leaves no alarm.
 */
package pl.raldavik.driver.service

import android.app.AlarmManager
import android.app.Application
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.util.SessionWatchdogLogic
import stubs.keystore.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionKeepAliveTest {
    @Test fun alarmNudgeRestartsTheServiceWhileATokenExistsAndCancelsWithout() {
        FakeAndroidKeyStore.install()
        val app: Application = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        SecureSessionStore(app).persistAuthSession("tok", staffId = 101)

        SessionKeepAliveScheduler.scheduleNext(app)
        val alarm = alarms.scheduledAlarms.single()
        // Exact equality holds because Robolectric's SystemClock only moves when the looper is
        // advanced, and nothing has advanced it since scheduleNext.
        assertEquals(SystemClock.elapsedRealtime() + SessionWatchdogLogic.KEEPALIVE_INTERVAL_MS, alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        loopUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(DriverSessionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, alarms.scheduledAlarms.size)

        SecureSessionStore(app).clearAuth()
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Waits on the alarm list because, with no service started, there is nothing else to
        // observe.
        loopUntil { alarms.scheduledAlarms.isEmpty() }
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
