package pl.raldavik.driver.service

import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.util.SessionWatchdogLogic

internal suspend fun DriverSessionService.handleConnectionState(state: ConnectionState) {
    val now = System.currentTimeMillis()
    val since = offlineSinceWallMs
    // Only on the transition back online; kick the mutation queue so queued changes are sent.
    if (state == ConnectionState.Online && since != null) {
        // Offline for at least 10 minutes: request a full refresh
        if (now - since >= 600_000L) {
            longOfflinePendingRefresh = true
        }
        mutations.kick()
    }
    offlineSinceWallMs = SessionWatchdogLogic.nextOfflineSinceMs(since, state, now)
    // Nothing to republish when the snapshot already shows this state, but the offline timestamp
    // above must still be updated first.
    if (_snapshot.value.connection == state) return
    republishWithOverlay(
        state = state,
        lastSync = if (state == ConnectionState.Online) now else _snapshot.value.lastSyncEpochMs,
    )
}
