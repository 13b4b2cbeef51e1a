/*
 * Five connection state constants, carrying no data or behaviour here.
 */
package pl.raldavik.driver.data.model

enum class ConnectionState {
    Online,
    Connecting,
    Degraded,
    Offline,
    UpdateRequired,
}
