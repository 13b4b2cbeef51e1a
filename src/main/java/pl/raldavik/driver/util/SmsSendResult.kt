/*
 * Outcomes a send attempt can return, with Failed carrying a readable reason.
 */
package pl.raldavik.driver.util

sealed class SmsSendResult {
    data object Sent : SmsSendResult()
    data object PermissionDenied : SmsSendResult()
    data object AlreadySent : SmsSendResult()
    data class Failed(val reason: String) : SmsSendResult()
}
