/*
 * Arms a single one-shot wake-up alarm on the elapsed-realtime clock that broadcasts the nudge
 * action to SessionKeepAliveReceiver. The alarm fires once, so the next one exists only if
 * scheduleNext is called again. cancel removes it by rebuilding an identical PendingIntent.
 */
package pl.raldavik.driver.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import pl.raldavik.driver.util.SessionWatchdogLogic

/**
 * Jeden alarm keep-alive: po [SessionWatchdogLogic.KEEPALIVE_INTERVAL_MS] wysyła
 * [SessionKeepAliveReceiver.ACTION_NUDGE_SESSION]. Każde zaplanowanie zastępuje poprzednie.
 */
object SessionKeepAliveScheduler {
    private const val REQUEST_CODE = 4401

    fun scheduleNext(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so
        // the interval holds even if the device time is changed.
        val at = SystemClock.elapsedRealtime() + SessionWatchdogLogic.KEEPALIVE_INTERVAL_MS
        // An exact alarm may start the foreground service from the background; without the
        // permission the inexact one still nudges.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, nudgeIntent(ctx))
        } else {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, nudgeIntent(ctx))
        }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(nudgeIntent(ctx))
    }

    /**
     * The request code, component and action are the same on every call, so each call yields a
     * matching PendingIntent that the alarm manager treats as the same alarm.
     */
    private fun nudgeIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            REQUEST_CODE,
            Intent(ctx, SessionKeepAliveReceiver::class.java).setAction(SessionKeepAliveReceiver.ACTION_NUDGE_SESSION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
