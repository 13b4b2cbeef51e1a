package pl.raldavik.driver.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import pl.raldavik.driver.data.local.SecureSessionStore

/**
 * Session keep-alive.
 *
 * Odbiera nudge sesji lub aktualizację pakietu. Jeśli SecureSessionStore ma niepusty authToken
 * → start DriverSessionService i zaplanowanie kolejnego nudge. Jeśli token jest pusty →
 * anulowanie schedulera.
 */
class SessionKeepAliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action becomes empty, matches no branch and is ignored.
        val action = intent?.action.orEmpty()
        when (action) {
            // Package replacement is handled too, so the keep-alive resumes after an app update.
            ACTION_NUDGE_SESSION,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {
                val store = SecureSessionStore(context)
                val token = store.authToken.orEmpty()
                // A blank token, including whitespace only, counts as logged out, and nothing
                // reschedules after this.
                if (token.isBlank()) {
                    // Logged out — stop the scheduler.
                    SessionKeepAliveScheduler.cancel(context)
                    return
                }
                Log.i(TAG, "keepalive_nudge action=$action")
                DriverSessionService.start(context)
                // Each nudge schedules the next, so the chain continues only while a token exists.
                SessionKeepAliveScheduler.scheduleNext(context)
            }
        }
    }

    companion object {
        private const val TAG = "DriverKeepAliveRx"
        const val ACTION_NUDGE_SESSION = "pl.raldavik.driver.action.NUDGE_SESSION"
    }
}
