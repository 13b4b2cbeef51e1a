/*
 * Holds pure decision functions for the watchdog. Callers carry the offline timestamp between
 * ticks through nextOfflineSinceMs and pass it to shouldReconnectWs. They check shouldRestartGps
 * against an elapsed-time pause deadline.
 */
package pl.raldavik.driver.util

import pl.raldavik.driver.data.model.ConnectionState

/** Decision logic for the session watchdog: WebSocket reconnects and GPS restarts. */
object SessionWatchdogLogic {
    const val WATCHDOG_INTERVAL_MS = 90_000L

    const val KEEPALIVE_INTERVAL_MS = 15 * 60_000L
    const val OFFLINE_RETRY_AFTER_MS = 90_000L
    const val GPS_RESTART_AFTER_285_MS = 10 * 60_000L

    fun shouldReconnectWs(
        wantsConnection: Boolean,
        connection: ConnectionState,
        offlineSinceMs: Long?,
        nowMs: Long,
        offlineRetryAfterMs: Long = OFFLINE_RETRY_AFTER_MS,
    ): Boolean {
        if (!wantsConnection) return false
        if (connection == ConnectionState.Online || connection == ConnectionState.Connecting) {
            return false
        }
        // A missing timestamp means no offline period is tracked yet, so there is no reconnect.
        // With offline since 1000 and now 91000, the 90000 ms gap meets the default and gives
        // true.
        val since = offlineSinceMs ?: return false
        return nowMs - since >= offlineRetryAfterMs
    }

    fun nextOfflineSinceMs(
        previous: Long?,
        connection: ConnectionState,
        nowMs: Long,
    ): Long? =
        when (connection) {
            // Any other state keeps the earliest recorded time, so the offline period is measured
            // from its first tick rather than reset on each call.
            ConnectionState.Online, ConnectionState.Connecting -> null
            else -> previous ?: nowMs
        }

    fun shouldRestartGps(
        sessionActive: Boolean,
        gpsRunning: Boolean,
        nowElapsedMs: Long,
        pauseUntilElapsedMs: Long,
    ): Boolean {
        if (!sessionActive || gpsRunning) return false
        return canRestartGps(nowElapsedMs, pauseUntilElapsedMs)
    }

    /**
     * Reaching the deadline exactly already allows a restart.
     */
    fun canRestartGps(nowElapsedMs: Long, pauseUntilElapsedMs: Long): Boolean =
        nowElapsedMs >= pauseUntilElapsedMs
}
