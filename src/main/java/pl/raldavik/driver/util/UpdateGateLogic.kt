package pl.raldavik.driver.util

import pl.raldavik.driver.data.model.VersionManifest

/**
 * Logika bloku aktualizacji: blokada tylko gdy
 * bieżący versionCode < minVersionCode z manifestu.
 */
object UpdateGateLogic {

    /**
     * Equal to minVersionCode is not blocked; only a strictly lower code blocks.
     */
    fun isBlocked(currentVersionCode: Int, manifest: VersionManifest): Boolean =
        currentVersionCode < manifest.minVersionCode

    /** Aktualizacja „miękka” — jest nowsza wersja, ale aplikacja nadal działa */
    fun isSoftUpdateAvailable(currentVersionCode: Int, manifest: VersionManifest): Boolean =
        currentVersionCode < manifest.latestVersionCode && !isBlocked(currentVersionCode, manifest)
}
