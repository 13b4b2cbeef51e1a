package pl.raldavik.driver.data.raldavik

import android.content.Context
import android.provider.Settings
import pl.raldavik.driver.data.local.SecureSessionStore

/**
 * Odtworzenie sesji kierowcy na urządzeniu skojarzonym wcześniej przez PWA: panel zwraca sesję
 * zapisaną dla identyfikatora tego telefonu. Blokujące — wołać poza wątkiem UI.
 */
class RaldavikAuthRepository(context: Context) {
    private val appContext = context.applicationContext
    private val store = SecureSessionStore(appContext)
    private val api = RaldavikApiClient(store)

    data class RelinkResult(val ok: Boolean, val error: String? = null)

    fun tryDeviceRelink(): RelinkResult {
        // A null or blank ANDROID_ID fails before any network call, with a message the caller can
        // show.
        val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: return RelinkResult(false, "Brak identyfikatora urządzenia")
        val result = api.deviceRelink(deviceId)
        val session = result.body
        // 404 = the panel knows no session for this device; the caller shows its own message then.
        if (!result.ok || session == null) {
            return RelinkResult(false, result.error.takeIf { result.httpStatus != 404 })
        }
        // A successful reply with a blank token or a non-positive staffId counts as no session and
        // carries no error text.
        if (session.authToken.isBlank() || session.staffId <= 0L) return RelinkResult(false)
        // The session is persisted only after both checks pass.
        store.persistAuthSession(session.authToken, session.staffId, session.staffName, session.accountId)
        return RelinkResult(true)
    }
}
