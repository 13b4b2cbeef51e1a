/*
 * Shows a dialog with a map on which the driver sets an address's coordinates by moving the map
 * under a fixed centre pin. The map view is created once, and a DisposableEffect drives its
 * lifecycle. Two launched effects share the centre state: one geocodes the address when no
 * coordinates were given, and the other moves the camera whenever the map or the centre changes.
 * Confirming reads the camera target at that moment and hands its latitude and longitude to
 * onPicked.
 */
package pl.raldavik.driver.ui.screens

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikRed

private const val MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
/**
 * Zoom used once a centre is known, whether from the caller or from the geocoder.
 */
private const val PIN_ZOOM = 17.0

// Used when the address has no coordinates and the geocoder finds none: all of Poland in view.
private val COUNTRY_CENTRE = LatLng(52.0, 19.4)
private const val COUNTRY_ZOOM = 5.5

/**
 * Map for placing an address pin: the pin stays in the middle of the map and the driver moves the
 * map under it; confirming returns the map's centre. The map starts on the given coordinates, or
 * where the platform geocoder places the address when there are none.
 */
@Composable
fun PinMapPickerDialog(
    address: String,
    initialLat: Double?,
    initialLng: Double?,
    onPicked: (Double, Double) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Null until getMapAsync delivers the map; the confirm button stays disabled until then.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Seeded only when both coordinates are given, so one missing value sends the address to the
    // geocoder. The remember call has no keys, so later changes to the arguments are not picked
    // up.
    var centre by remember {
        mutableStateOf(if (initialLat != null && initialLng != null) LatLng(initialLat, initialLng) else null)
    }
    // One MapView lasts as long as the dialog stays composed, and the factory below returns this
    // same instance.
    val mapView = remember { MapView(context) }

    // The view's lifecycle is driven here rather than by the host. On entry it is created without
    // saved state, started and resumed; on disposal it is paused, stopped and destroyed in reverse
    // order.
    DisposableEffect(mapView) {
        mapView.onCreate(null)
        mapView.onStart()
        mapView.onResume()
        // Style loading starts before the map is stored in state. Storing the map reruns the
        // camera effect.
        mapView.getMapAsync { ready ->
            ready.setStyle(MAP_STYLE_URL)
            map = ready
        }
        onDispose {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }
    // Geocodes only while no centre is set. A changed address reruns the effect but never replaces
    // a centre that is already known.
    LaunchedEffect(address) {
        if (centre == null) centre = geocodeAddress(context, address)
    }
    // Reruns whenever the map or the centre changes, and does nothing before the map is ready.
    // With no centre the whole country is shown at zoom 5.5. A geocode result that arrives later
    // moves the camera to the address at zoom 17, even if the driver has already moved the map.
    LaunchedEffect(map, centre) {
        val ready = map ?: return@LaunchedEffect
        ready.cameraPosition = CameraPosition.Builder()
            .target(centre ?: COUNTRY_CENTRE)
            .zoom(if (centre != null) PIN_ZOOM else COUNTRY_ZOOM)
            .build()
    }

    // The confirm button reads the camera target at tap time, which is the point under the pin's
    // tip. It is disabled until the map exists and does nothing if no target is available.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Wskaż na mapie") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(address, style = MaterialTheme.typography.bodyMedium)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(360.dp),
                ) {
                    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
                    // The pin's tip marks the map centre, so the icon is lifted by half its height.
                    Icon(
                        Icons.Filled.Place,
                        contentDescription = "Pinezka",
                        tint = RaldavikRed,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(y = (-18).dp)
                            .size(36.dp),
                    )
                }
                Text(
                    "Przesuń mapę tak, aby pinezka wskazywała adres.",
                    color = RaldavikMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val target = map?.cameraPosition?.target ?: return@TextButton
                    onPicked(target.latitude, target.longitude)
                },
                enabled = map != null,
            ) {
                Text("Ustaw tutaj")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Anuluj") }
        },
    )
}

/** First match of the platform geocoder for [address]; null when it has none or is unavailable. */
private suspend fun geocodeAddress(context: Context, address: String): LatLng? {
    // Without a platform geocoder no lookup is tried, and the map falls back to the country view.
    if (!Geocoder.isPresent()) return null
    val geocoder = Geocoder(context)
    // API 33 and later use the callback form, wrapped in a suspending call that resumes with the
    // first address, or with null on error. Older versions call the blocking method on the IO
    // dispatcher and turn any exception into null.
    val found: Address? = if (Build.VERSION.SDK_INT >= 33) {
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocationName(address, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    cont.resume(addresses.firstOrNull())
                }

                override fun onError(errorMessage: String?) {
                    cont.resume(null)
                }
            })
        }
    } else {
        withContext(Dispatchers.IO) {
            @Suppress("DEPRECATION")
            runCatching { geocoder.getFromLocationName(address, 1)?.firstOrNull() }.getOrNull()
        }
    }
    // Only the first match's latitude and longitude are kept.
    return found?.let { LatLng(it.latitude, it.longitude) }
}
