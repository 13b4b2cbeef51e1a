/*
 * Registers the driver's notification channels and builds the two notifications posted on them:
 * the ongoing session notification, whose text combines duty state, connection state and the count
 * of pending mutations, and the new-delivery alert. ensureChannels has to run before either
 * notification is shown, because on Android 8 and later a notification posted to a channel that
 * does not exist is not displayed. Both notifications open the app through the same launcher
 * PendingIntent.
 */
package pl.raldavik.driver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import pl.raldavik.driver.R
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot

/**
 * Kanały i powiadomienia kierowcy: stałe powiadomienie sesji (foreground service) oraz alert o
 * nowym zleceniu. Dźwięku kanału nie da się zmienić per powiadomienie, więc alert ma parę kanałów.
 */
object DriverNotifications {
    const val CHANNEL_SESSION = "driver_session"
    const val CHANNEL_NEW_DELIVERY = "driver_new_delivery"
    const val CHANNEL_NEW_DELIVERY_SILENT = "driver_new_delivery_silent"
    /**
     * Every new-delivery alert is posted under this one id, so a newer alert replaces the one
     * still showing instead of stacking beside it.
     */
    const val NEW_DELIVERY_NOTIFICATION_ID = 1002

    /**
     * Creating a channel that already exists does not change its importance or sound, so calling
     * this on every start only registers the channels that are missing.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SESSION, "Sesja kierowcy", NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_NEW_DELIVERY, "Nowe zlecenia", NotificationManager.IMPORTANCE_HIGH),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_NEW_DELIVERY_SILENT, "Nowe zlecenia (bez dźwięku)", NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) },
        )
    }

    fun buildSessionNotification(ctx: Context, snap: SessionSnapshot): Notification {
        // This when is used as an expression, so it must cover every ConnectionState; a new state
        // will not compile until it gets a label here.
        val connection = when (snap.connection) {
            ConnectionState.Online -> "Połączono"
            ConnectionState.Connecting -> "Łączenie…"
            ConnectionState.Degraded -> "Połączenie niestabilne"
            ConnectionState.Offline -> "Brak połączenia"
            ConnectionState.UpdateRequired -> "Wymagana aktualizacja"
        }
        val duty = if (snap.onDuty) "Na zmianie" else "Poza zmianą"
        // Example: on duty, Online and 3 pending gives "Na zmianie · Połączono · oczekuje: 3";
        // with 0 pending the suffix is dropped.
        val pending = if (snap.pendingMutationCount > 0) " · oczekuje: ${snap.pendingMutationCount}" else ""
        // Ongoing keeps the user from swiping the notification away, and only-alert-once lets the
        // service rebuild it with new text without alerting again.
        return NotificationCompat.Builder(ctx, CHANNEL_SESSION)
            .setSmallIcon(R.drawable.ic_stat_driver)
            .setContentTitle(snap.staffName ?: ctx.getString(R.string.app_name))
            .setContentText("$duty · $connection$pending")
            .setContentIntent(openAppIntent(ctx))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    fun notifyNewDelivery(ctx: Context, address: String, sound: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The sound choice selects the channel, because a channel's sound cannot change once it
        // exists; setSilent(!sound) also mutes the alert itself.
        val notification = NotificationCompat.Builder(ctx, if (sound) CHANNEL_NEW_DELIVERY else CHANNEL_NEW_DELIVERY_SILENT)
            .setSmallIcon(R.drawable.ic_stat_driver)
            .setContentTitle("Nowe zlecenie")
            .setContentText(address)
            .setContentIntent(openAppIntent(ctx))
            .setAutoCancel(true)
            .setSilent(!sound)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        nm.notify(NEW_DELIVERY_NOTIFICATION_ID, notification)
    }

    /** Opens the app's launcher activity. */
    private fun openAppIntent(ctx: Context): PendingIntent? {
        // When the package has no launcher activity this returns null, and the notification then
        // has no tap action; FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
        return PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
