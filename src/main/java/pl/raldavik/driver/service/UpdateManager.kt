/*
 * Gates the app on a remote version manifest and, when an update is offered, downloads, verifies
 * and hands off its APK for installation. check runs on the IO dispatcher. It first prunes cached
 * APKs at most once per day, then fetches the manifest and stores its minVersionCode so a later
 * failed fetch can still block an outdated build. downloadAndInstall takes a manifest such as the
 * one check returns, then downloads, hashes and writes the APK and launches the installer intent
 * on the main thread. Both return result values, and failures along the way are also sent to the
 * error reporter.
 */
package pl.raldavik.driver.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverEnv
import pl.raldavik.driver.util.DriverErrorSanitizer
import pl.raldavik.driver.util.InstallPackagesGate
import pl.raldavik.driver.util.OtaApkCacheCleanup
import pl.raldavik.driver.util.UpdateGateLogic

class UpdateManager(
    private val context: Context,
    private val api: ReposApiClient,
    private val store: SecureSessionStore,
    private val errorReporter: DriverErrorReporter = DriverErrorReporter.get(),
) {
    /**
     * blocked means the app must not proceed. Every result with checkFailed set has a null
     * manifest, because it comes from the branch where the fetch returned nothing.
     */
    data class GateResult(
        val blocked: Boolean,
        val manifest: VersionManifest? = null,
        val message: String? = null,
        val checkFailed: Boolean = false,
    )

    suspend fun check(): GateResult = withContext(Dispatchers.IO) {
        maybeCleanupCachedApksDaily()
        val manifest = api.fetchVersionManifest(DriverEnv.resolveVersionManifestUrl(store.portalBaseUrl))
        /**
         * With no manifest, the last cached minimum decides. A cached 40 gives 38 < 40 and blocks
         * with the offline message. A cached 0 or less never blocks, and the app continues with
         * checkFailed set.
         */
        if (manifest == null) {
            val cachedMinVersionCode = store.cachedMinVersionCode
            // 38 is the version code of this build.
            if (cachedMinVersionCode > 0 && 38 < cachedMinVersionCode) {
                errorReporter.report(
                    "ota",
                    "warn",
                    "Update check failed while min version cached",
                    "ota_check_blocked_cached",
                    DriverErrorSanitizer.buildContext(mapOf("cachedMinVersion" to cachedMinVersionCode.toString())),
                )
                return@withContext GateResult(
                    blocked = true,
                    message = OFFLINE_FORCE_UPDATE_MESSAGE,
                    checkFailed = true,
                )
            }
            return@withContext GateResult(blocked = false, checkFailed = true)
        }
        /**
         * Stored before the gate decision so the offline branch above has a minimum to compare on
         * the next failed check.
         */
        store.cachedMinVersionCode = manifest.minVersionCode
        if (UpdateGateLogic.isBlocked(38, manifest)) {
            // A blocked result carries the manifest's releaseNotesPl as the message to show.
            GateResult(blocked = true, manifest = manifest, message = manifest.releaseNotesPl)
        } else {
            GateResult(blocked = false, manifest = manifest)
        }
    }

    suspend fun downloadAndInstall(
        manifest: VersionManifest,
        onProgress: (Int) -> Unit,
        launchInstall: (Intent) -> Unit,
    ): DownloadInstallResult = withContext(Dispatchers.IO) {
        // Permission is checked before any network work, so a missing permission costs no
        // download.
        if (!InstallPackagesGate.canInstallPackages(context)) {
            return@withContext DownloadInstallResult.NeedsInstallPermission(
                "Zezwól na instalację aktualizacji w ustawieniach aplikacji.",
            )
        }

        if (manifest.sha256.isBlank()) {
            errorReporter.report("ota", "error", "Missing SHA-256 in release manifest", "ota_sha_missing")
            return@withContext DownloadInstallResult.Error("Manifest aktualizacji jest niekompletny (brak SHA-256).")
        }
        // Progress goes 0, then download progress through the callback, then 100 only after the
        // hash has matched.
        onProgress(0)
        val bytes = api.downloadBytes(manifest.apkUrl) { onProgress(it) }
            ?: run {
                errorReporter.report(
                    "ota",
                    "warn",
                    "APK download failed",
                    "ota_download_failed",
                    DriverErrorSanitizer.buildContext(mapOf("apkUrl" to manifest.apkUrl)),
                )
                return@withContext DownloadInstallResult.Error("Pobieranie nie powiodło się")
            }

        if (manifest.sha256.isNotBlank()) {
            // Hex-encodes the digest as two lowercase digits per byte and compares ignoring case,
            // so an uppercase manifest hash also matches; a mismatch returns before anything is
            // written to disk.
            val actual = MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }
            if (!actual.equals(manifest.sha256, ignoreCase = true)) {
                errorReporter.report("ota", "error", "APK SHA-256 mismatch", "ota_sha_mismatch")
                return@withContext DownloadInstallResult.Error("Suma SHA-256 nie zgadza się")
            }
        }
        onProgress(100)

        val dir = OtaApkCacheCleanup.updatesDir(context.cacheDir).apply { mkdirs() }
        // The name includes latestVersionCode, e.g. driver-39.apk, so downloading the same version
        // again overwrites the earlier file.
        val file = File(dir, "driver-${manifest.latestVersionCode}.apk")
        file.writeBytes(bytes)

        // The authority string must match a FileProvider registered for this package; the
        // resulting content URI is what the installer is granted read access to.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            withContext(Dispatchers.Main) {
                launchInstall(intent)
            }
        } catch (e: Exception) {
            Log.e("UpdateManager", "install intent failed", e)
            errorReporter.report("ota", "warn", e.message ?: "Install intent failed", "ota_install_failed")
            return@withContext DownloadInstallResult.Error(e.message ?: "Nie można uruchomić instalatora")
        }

        // Success means only that launchInstall returned without throwing, not that the package
        // was installed.
        DownloadInstallResult.Success
    }

    private fun maybeCleanupCachedApksDaily() {
        // Epoch days compare whole calendar days in the device's default zone. The stored day is
        // updated even when nothing was removed, so the next run depends on shouldRun against that
        // day.
        val today = LocalDate.now().toEpochDay()
        if (!OtaApkCacheCleanup.shouldRun(store.lastOtaApkCacheCleanupEpochDay, today)) return

        val updatesDir = OtaApkCacheCleanup.updatesDir(context.cacheDir)
        val removed = OtaApkCacheCleanup.deleteCachedApks(updatesDir)
        store.lastOtaApkCacheCleanupEpochDay = today
        if (removed > 0) {
            Log.i("UpdateManager", "OTA cache cleanup removed $removed apk file(s)")
        }
    }

    companion object {
        const val OFFLINE_FORCE_UPDATE_MESSAGE =
            "Wymagana aktualizacja. Brak sieci — połącz się z internetem, aby pobrać instalator."

        const val CHECK_FAILED_WARNING =
            "Nie udało się sprawdzić aktualizacji (brak sieci)."
    }

    /**
     * NeedsInstallPermission is returned only from the permission check, before any download;
     * every other failure is an Error with a user-facing message.
     */
    sealed class DownloadInstallResult {
        data object Success : DownloadInstallResult()
        data class Error(val message: String) : DownloadInstallResult()
        data class NeedsInstallPermission(val message: String) : DownloadInstallResult()
    }
}
