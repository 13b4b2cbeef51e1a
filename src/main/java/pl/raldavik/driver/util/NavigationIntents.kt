package pl.raldavik.driver.util

import android.content.Context
import android.content.Intent
import android.net.Uri

import pl.raldavik.driver.data.model.DeliveryJobUi

/** Otwarcie Google Maps turn-by-turn do celu jazdy. */
object NavigationIntents {

    /**
     * Uruchamia nawigację GPS do adresu zlecenia (Google Maps App `google.navigation:`).
     * Jeśli nic nie obsługuje tego intentu — fallback do `geo:` z pinem. Wymaga niepustego adresu lub
     * szerokości geograficznej.
     */
    fun startNavigation(context: Context, job: DeliveryJobUi) {
        val addr = job.address.trim()
        if (addr.isEmpty() && job.navigationLat == null) return
        // Infinite or NaN coordinates count as missing, so a job with an address falls back to
        // address search.
        val lat = job.navigationLat?.takeIf { it.isFinite() && !it.isNaN() }
        val lng = job.navigationLon?.takeIf { it.isFinite() && !it.isNaN() }
        val navUri = if (lat != null && lng != null) {
            Uri.parse("google.navigation:q=$lat,$lng")
        } else if (addr.isNotEmpty()) {
            Uri.parse("google.navigation:q=${Uri.encode(addr)}")
        } else {
            // Reached when the address is empty and lat is set but unusable or lng is missing.
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, navUri)
        // resolveActivity checks whether a navigation app exists; if one does, a failed start is
        // swallowed and the geo: fallback is not tried.
        if (intent.resolveActivity(context.packageManager) != null) {
            runCatching { context.startActivity(intent) }
            return
        }
        val geoUri = if (lat != null && lng != null) {
            Uri.parse("geo:$lat,$lng?q=$lat,$lng")
        } else {
            // 0,0 with a q query asks the map app to search for the address instead of dropping a
            // pin.
            Uri.parse("geo:0,0?q=${Uri.encode(addr)}")
        }
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, geoUri)) }
    }
}
