/*
 * Keeps the driver app's login session and device settings in encrypted shared preferences. Each
 * property reads or writes one key. The authToken and staffId setters and the two session-wide
 * methods use commit, while the other setters use apply. persistAuthSession writes a login in one
 * edit, and isLoggedIn derives the login state from the token and staff id. clearAuth drops the
 * session and the printer and terminal bindings but keeps app preferences.
 */
package pl.raldavik.driver.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import pl.raldavik.driver.data.model.CompletedDisplayFilter

class SecureSessionStore(context: Context) {
    /**
     * Key names are encrypted deterministically (AES256-SIV) so lookups by name still work. Values
     * use AES256-GCM under a master key built at construction.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "raldavik_driver_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var authToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            // commit blocks until the write finishes, unlike apply in most setters below; its
            // Boolean result is ignored.
            prefs.edit().putString(KEY_TOKEN, value).commit()
        }

    /**
     * Reads 0 when nothing is stored, which isLoggedIn treats as no known driver.
     */
    var staffId: Long
        get() = prefs.getLong(KEY_STAFF_ID, 0)
        set(value) {
            prefs.edit().putLong(KEY_STAFF_ID, value).commit()
        }

    var staffName: String?
        get() = prefs.getString(KEY_STAFF_NAME, null)
        set(value) {
            prefs.edit().putString(KEY_STAFF_NAME, value).apply()
        }

    var onDutyDesired: Boolean
        get() = prefs.getBoolean(KEY_ON_DUTY, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ON_DUTY, value).apply()
        }

    var accountId: Long
        get() = prefs.getLong(KEY_ACCOUNT_ID, 0)
        set(value) {
            prefs.edit().putLong(KEY_ACCOUNT_ID, value).apply()
        }

    /** Zalogowany: token niepusty i znany kierowca. */
    val isLoggedIn: Boolean
        get() = !authToken.isNullOrBlank() && staffId > 0L

    /**
     * Only the token is always written. A staffId or accountId of 0 or less, or a blank staffName,
     * leaves the stored value untouched. So persistAuthSession("abc") keeps an earlier staff id,
     * but after clearAuth it leaves isLoggedIn false because staffId reads 0.
     */
    fun persistAuthSession(token: String, staffId: Long = 0L, staffName: String? = null, accountId: Long = 0L) {
        val editor = prefs.edit()
            .putString(KEY_TOKEN, token)
        if (staffId > 0) editor.putLong(KEY_STAFF_ID, staffId)
        if (!staffName.isNullOrBlank()) editor.putString(KEY_STAFF_NAME, staffName)
        if (accountId > 0) editor.putLong(KEY_ACCOUNT_ID, accountId)
        // All puts land in one synchronous commit, so the token and ids change together.
        editor.commit()
    }

    /**
     * Reads 0 when unset. clearAuth removes this and the label, manual and POSNET IP keys, but not
     * fiscalSkipAutoRegister or fiscalTestNonFiscalPrints.
     */
    var fiscalPrinterId: Long
        get() = prefs.getLong(KEY_FISCAL_PRINTER_ID, 0)
        set(value) {
            prefs.edit().putLong(KEY_FISCAL_PRINTER_ID, value).apply()
        }

    var fiscalPrinterLabel: String?
        get() = prefs.getString(KEY_FISCAL_PRINTER_LABEL, null)
        set(value) {
            prefs.edit().putString(KEY_FISCAL_PRINTER_LABEL, value).apply()
        }

    var fiscalPrinterManual: Boolean
        get() = prefs.getBoolean(KEY_FISCAL_PRINTER_MANUAL, false)
        set(value) {
            prefs.edit().putBoolean(KEY_FISCAL_PRINTER_MANUAL, value).apply()
        }

    var fiscalPosnetIp: String?
        get() = prefs.getString(KEY_FISCAL_POSNET_IP, null)
        set(value) {
            prefs.edit().putString(KEY_FISCAL_POSNET_IP, value).apply()
        }

    var fiscalSkipAutoRegister: Boolean
        get() = prefs.getBoolean(KEY_FISCAL_SKIP_AUTO_REGISTER, false)
        set(value) {
            prefs.edit().putBoolean(KEY_FISCAL_SKIP_AUTO_REGISTER, value).apply()
        }

    /**
     * Falls back when the stored value is null or blank after trimming. A stored " abc " gives
     * "abc", and "   " gives defaultIp.
     */
    fun fiscalPosnetIpOrDefault(defaultIp: String): String =
        fiscalPosnetIp?.trim()?.takeIf { it.isNotEmpty() } ?: defaultIp

    var cachedMinVersionCode: Int
        get() = prefs.getInt(KEY_MIN_VERSION, 0)
        set(value) {
            prefs.edit().putInt(KEY_MIN_VERSION, value).apply()
        }

    /** Dzień (epoch day) ostatniego czyszczenia cache APK-OTA. */
    var lastOtaApkCacheCleanupEpochDay: Long
        get() = prefs.getLong(KEY_OTA_APK_CLEANUP_DAY, 0L)
        set(value) {
            prefs.edit().putLong(KEY_OTA_APK_CLEANUP_DAY, value).apply()
        }

    /**
     * Defaults to true when never set, as notifyNewDeliveries does; most other flags default to
     * false.
     */
    var enableSounds: Boolean
        get() = prefs.getBoolean(KEY_ENABLE_SOUNDS, true)
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLE_SOUNDS, value).apply()
        }

    var allowMultipleReceipts: Boolean
        get() = prefs.getBoolean(KEY_ALLOW_MULTIPLE_RECEIPTS, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ALLOW_MULTIPLE_RECEIPTS, value).apply()
        }

    var notifyNewDeliveries: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_NEW_DELIVERIES, true)
        set(value) {
            prefs.edit().putBoolean(KEY_NOTIFY_NEW_DELIVERIES, value).apply()
        }

    /** Filtr widoku zakończonych / anulowanych. */
    var completedDisplayFilter: String
        get() = prefs.getString(KEY_COMPLETED_FILTER, CompletedDisplayFilter.Today.name)
            ?: CompletedDisplayFilter.Today.name
        set(value) {
            // The value is stored unchecked. The getter returns Today.name only when the key is
            // absent, so a name matching no CompletedDisplayFilter constant comes back unchanged.
            prefs.edit().putString(KEY_COMPLETED_FILTER, value).apply()
        }

    /** Diagnostyka POSNET: pozwala wykonać testowe wydruki niefiskalne. */
    var fiscalTestNonFiscalPrints: Boolean
        get() = prefs.getBoolean(KEY_FISCAL_TEST_NON_FISCAL, false)
        set(value) {
            prefs.edit().putBoolean(KEY_FISCAL_TEST_NON_FISCAL, value).apply()
        }

    var reposTerminalId: Long
        get() = prefs.getLong(KEY_REPOS_TERMINAL_ID, 0)
        set(value) {
            prefs.edit().putLong(KEY_REPOS_TERMINAL_ID, value).apply()
        }

    /** Adres serwera RePOS (RPC, lokalizacja, WebSocket); null = adres domyślny (DriverEnv). */
    var reposBaseUrl: String?
        get() = prefs.getString(KEY_REPOS_BASE_URL, null)
        set(value) {
            prefs.edit().putString(KEY_REPOS_BASE_URL, value).apply()
        }

    /** Adres panelu (courier-tracking, version.json, zgłoszenia błędów); null = adres domyślny. */
    var portalBaseUrl: String?
        get() = prefs.getString(KEY_PORTAL_BASE_URL, null)
        set(value) {
            prefs.edit().putString(KEY_PORTAL_BASE_URL, value).apply()
        }

    /** Klucz X-Driver-App-Ingest-Key panelu; null = brak (klient panelu nieskonfigurowany). */
    var ingestKey: String?
        get() = prefs.getString(KEY_INGEST_KEY, null)
        set(value) {
            prefs.edit().putString(KEY_INGEST_KEY, value).apply()
        }

    /**
     * Writes onDutyDesired as false instead of removing it. Sounds, notifications, receipts,
     * filter, URLs, ingest key, min version and OTA day survive logout.
     */
    fun clearAuth() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_STAFF_ID)
            .remove(KEY_STAFF_NAME)
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_FISCAL_PRINTER_ID)
            .remove(KEY_FISCAL_PRINTER_LABEL)
            .remove(KEY_FISCAL_PRINTER_MANUAL)
            .remove(KEY_FISCAL_POSNET_IP)
            .remove(KEY_REPOS_TERMINAL_ID)
            .putBoolean(KEY_ON_DUTY, false)
            .commit()
    }

    /**
     * These strings are the stored key names, so renaming one makes its saved value read as the
     * default.
     */
    companion object {
        private const val KEY_COMPLETED_FILTER = "completed_display_filter"
        private const val KEY_ALLOW_MULTIPLE_RECEIPTS = "allow_multiple_receipts"
        private const val KEY_ENABLE_SOUNDS = "enable_sounds"
        private const val KEY_FISCAL_PRINTER_ID = "fiscal_printer_id"
        private const val KEY_FISCAL_PRINTER_LABEL = "fiscal_printer_label"
        private const val KEY_FISCAL_PRINTER_MANUAL = "fiscal_printer_manual"
        private const val KEY_FISCAL_POSNET_IP = "fiscal_posnet_ip"
        private const val KEY_FISCAL_SKIP_AUTO_REGISTER = "fiscal_skip_auto_register"
        private const val KEY_MIN_VERSION = "cached_min_version"
        private const val KEY_OTA_APK_CLEANUP_DAY = "ota_apk_cache_cleanup_epoch_day"
        private const val KEY_NOTIFY_NEW_DELIVERIES = "notify_new_deliveries"
        private const val KEY_ON_DUTY = "on_duty_desired"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_STAFF_NAME = "staff_name"
        private const val KEY_STAFF_ID = "staff_id"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_FISCAL_TEST_NON_FISCAL = "fiscal_test_non_fiscal_prints"
        private const val KEY_REPOS_TERMINAL_ID = "repos_terminal_id"
        private const val KEY_REPOS_BASE_URL = "repos_base_url"
        private const val KEY_PORTAL_BASE_URL = "portal_base_url"
        private const val KEY_INGEST_KEY = "panel_ingest_key"
    }
}
