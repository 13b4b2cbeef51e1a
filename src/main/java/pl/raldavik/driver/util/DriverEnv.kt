package pl.raldavik.driver.util

/**
 * Adresy serwerów z ustawień SecureSessionStore (reposBaseUrl, portalBaseUrl, ingestKey).
 * Puste ustawienie = adresy wpisane w kod klientów (domyślne).
 */
object DriverEnv {
    /**
     * The defaults apply when the stored value is null, blank or only slashes.
     */
    const val DEFAULT_REPOS_BASE_URL = "https://www.ordering-platform.example"
    /**
     * With no stored base, the WebSocket address comes from this constant, not from the HTTP
     * default.
     */
    const val DEFAULT_REPOS_WS_URL = "wss://www.skubacz.pl/api/v1/ros/ws"
    const val DEFAULT_PORTAL_BASE_URL = "https://panel.example"
    const val DEFAULT_VERSION_MANIFEST_URL = "https://panel.restaurant.example/driver-app/version.json"

    /** Baza panelu (courier-tracking, zgłoszenia błędów). */
    fun resolvePortalBaseUrl(stored: String?): String = clean(stored) ?: DEFAULT_PORTAL_BASE_URL

    /** Klucz X-Driver-App-Ingest-Key; pusty = klient panelu nieskonfigurowany. */
    fun resolveIngestKey(stored: String?): String = stored?.trim().orEmpty()

    /** version.json: z ustawionego panelu albo adres domyślny. */
    fun resolveVersionManifestUrl(storedPortal: String?): String =
        clean(storedPortal)?.let { "$it/driver-app/version.json" } ?: DEFAULT_VERSION_MANIFEST_URL

    /** Baza RePOS (http/https) dla RPC i wysyłki lokalizacji. */
    fun resolveReposBaseUrl(stored: String?): String = clean(stored) ?: DEFAULT_REPOS_BASE_URL

    /**
     * Trailing slashes are trimmed in clean, so a stored base ending in "/" gives a single "/"
     * before api.
     */
    fun reposRpcUrl(stored: String?): String = "${resolveReposBaseUrl(stored)}/api/v1/ros/rpc"

    fun reposUnauthRpcUrl(stored: String?): String = "${resolveReposBaseUrl(stored)}/api/v1/ros_unauth/rpc"

    fun reposLocationUrl(stored: String?): String = "${resolveReposBaseUrl(stored)}/api/v1/ros/location"

    /** WebSocket RePOS: http(s) ustawionej bazy zamienione na ws(s). */
    fun reposWsUrl(stored: String?): String =
        clean(stored)?.let { "${it.replaceFirst(Regex("^http", RegexOption.IGNORE_CASE), "ws")}/api/v1/ros/ws" }
            ?: DEFAULT_REPOS_WS_URL

    /**
     * Whitespace is trimmed before the slashes. For example, "  /  " becomes "" and then null.
     */
    private fun clean(stored: String?): String? = stored?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
}
