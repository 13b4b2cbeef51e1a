package pl.raldavik.driver.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** Uprawnienie lokalizacji + włączona lokalizacja systemowa — warunek pracy kierowcy. */
object PermissionGpsGate {

    /**
     * Background location is informational only; the gate needs fine location and system
     * location on.
     */
    data class Status(
        val fineLocation: Boolean,
        val backgroundLocation: Boolean,
        val locationEnabled: Boolean,
    ) {
        /**
         * Background permission doesn't count here, so a phone with only foreground location still
         * passes.
         */
        val isSatisfied: Boolean get() = fineLocation && locationEnabled
    }

    /**
     * State is read fresh on each call, so call again after the user comes back from the system
     * settings.
     */
    fun check(context: Context): Status {
        val fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Before Android 10 background access comes with the foreground permission.
        val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else fine
        // A missing location service reads as location off instead of throwing.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val enabled = lm != null && LocationManagerCompat.isLocationEnabled(lm)
        return Status(fineLocation = fine, backgroundLocation = background, locationEnabled = enabled)
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
