package pl.raldavik.driver.service

import android.util.Log
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot

internal suspend fun DriverSessionService.handleAuthFailure(reason: String) {
    // Any other reason is ignored; only "auth_failed" ends the session.
    if (reason != "auth_failed") return
    Log.w("DriverSession", "RePOS auth rejected — stopping session")
    reportSessionAuthFailed()
    // Credentials are cleared before the offline snapshot and expiry message go out, so a new
    // login starts from scratch.
    store.clearAuth()
    DriverSessionService.liveSnapshot.value = SessionSnapshot(ConnectionState.Offline)
    DriverSessionService.sessionExpired.tryEmit("Sesja wygasła. Zaloguj się ponownie.")
    stopSelf()
}
