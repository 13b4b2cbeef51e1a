/*
 * Serializable release manifest with version codes, APK link and checksum; force defaults to true
 * when absent.
 */
package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionManifest(
    val minVersionCode: Int,
    val latestVersionCode: Int,
    val versionName: String = "",
    val apkUrl: String,
    val sha256: String = "",
    val releaseNotesPl: String = "",
    val force: Boolean = true,
)
