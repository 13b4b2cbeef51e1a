/*
 * Deletes cached APK files from the "updates" cache subdirectory and decides whether a
 * once-per-day cleanup is due.
 */
package pl.raldavik.driver.util

import java.io.File

object OtaApkCacheCleanup {
    const val UPDATES_DIR_NAME = "updates"

    fun updatesDir(cacheDir: File): File = File(cacheDir, UPDATES_DIR_NAME)

    /** Usuwa wszystkie pliki *.apk w podanym katalogu. Zwraca liczbę usuniętych plików. */
    fun deleteCachedApks(dir: File): Int {
        if (!dir.isDirectory) return 0
        val files = dir.listFiles() ?: return 0
        var deleted = 0
        for (file in files) {
            if (!file.isFile) continue
            // The extension check ignores case, and files that fail to delete are not counted.
            if (file.name.endsWith(".apk", ignoreCase = true) && file.delete()) {
                deleted++
            }
        }
        return deleted
    }

    /**
     * Due only when today is strictly later: last 100 and today 100 gives false, while today 101
     * gives true.
     */
    fun shouldRun(lastCleanupEpochDay: Long, todayEpochDay: Long): Boolean =
        todayEpochDay > lastCleanupEpochDay
}
