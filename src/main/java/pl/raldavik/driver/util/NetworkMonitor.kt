/*
 * Publishes two StateFlows: online, which is true when the active network has a validated internet
 * capability, and wifiEnabled. Both are seeded when the object is built. refresh recomputes both
 * whenever the registered connectivity callback fires. The callback stays registered from
 * construction until the owner calls unregister.
 */
package pl.raldavik.driver.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stan sieci + Wi-Fi.
 */
class NetworkMonitor(context: Context) {

    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * cm has to be declared above this line, because property initializers run top to bottom and
     * hasValidatedInternet reads it.
     */
    private val _online = MutableStateFlow(hasValidatedInternet())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Globalny stan niezależny od SSID. */
    private val _wifiEnabled = MutableStateFlow(isWifiEnabled())
    val wifiEnabled: StateFlow<Boolean> = _wifiEnabled.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Each callback ignores its network argument and re-reads the active network, so an event
        // about another network still updates the flows from the default one.
        override fun onAvailable(network: Network) { refresh() }
        override fun onLost(network: Network) { refresh() }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { refresh() }
    }

    init {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        // This must follow the callback's declaration; registering before the callback is
        // initialized would pass null.
        cm.registerNetworkCallback(request, callback)
    }

    fun refresh() {
        // StateFlow skips equal values, so refreshes that find nothing changed emit nothing.
        _online.value = hasValidatedInternet()
        _wifiEnabled.value = isWifiEnabled()
    }

    /** Wifi globalnie włączone — niezależnie czy jest aktywnie podłączone do SSID. */
    fun isWifiEnabled(): Boolean = runCatching { @Suppress("DEPRECATION") wm.isWifiEnabled }
        .getOrElse { isConnectedViaWifi() }

    /** Aktywna sieć korzysta z transportu Wi-Fi — zapasowo, gdy WifiManager zawiedzie. */
    private fun isConnectedViaWifi(): Boolean {
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun hasValidatedInternet(): Boolean {
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        // A network without VALIDATED, such as one behind an unpassed captive portal, counts as
        // offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun unregister() {
        // Unregistering twice throws IllegalArgumentException; runCatching swallows it, so repeat
        // calls are harmless.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }
}
