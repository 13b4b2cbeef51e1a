/*
 * Checks whether the app may install packages and builds the settings intent to grant that.
 */
package pl.raldavik.driver.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Android 8+ — uprawnienie „Zainstaluj nieznane aplikacje". */
object InstallPackagesGate {

    fun canInstallPackages(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun intentManageUnknownSources(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The package: URI points the settings screen at this app's own entry.
            data = Uri.parse("package:${context.packageName}")
        }
}
