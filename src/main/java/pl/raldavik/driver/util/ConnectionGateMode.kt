/*
 * Identifies which connection condition a gate describes, including initial syncing.
 */
package pl.raldavik.driver.util

enum class ConnectionGateMode {
    Online,
    Connecting,
    Syncing,
    NoInternet,
    ServerOffline,
    Unstable,
}
