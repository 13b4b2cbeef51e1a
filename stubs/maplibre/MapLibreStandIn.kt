// Stand-in for MapLibre's native map renderer (a plain renderer stand-in): MapLibre's AAR holds only
// Android .so files, so under Robolectric these shadows replace its native parts. MapLibre.getInstance
// keeps the instance without native start-up; a MapView draws nothing and its map is ready at once;
// a MapLibreMap keeps its camera in memory. A run or test moves the shown map's centre with
// MapLibreStandIn.moveCentre(lat, lng), as a finger dragging the map would. Register the shadows
// with instrumentedPackages=org.maplibre.android (Robolectric shadows only instrumented packages).
package stubs.maplibre

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.OnMapReadyCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object MapLibreStandIn {
    /** The map of the MapView made last; null before any. */
    @Volatile var shownMap: MapLibreMap? = null

    /** Moves the shown map's centre to (lat, lng), keeping its zoom. */
    fun moveCentre(lat: Double, lng: Double) {
        val map = checkNotNull(shownMap) { "no map shown" }
        map.cameraPosition = CameraPosition.Builder(map.cameraPosition).target(LatLng(lat, lng)).build()
    }

    /** The shown map's style URL, as the app set it. */
    fun styleUrl(): String? = shownMap?.let { ShadowMapLibreMapStandIn.of(it).styleUrl }
}

@Implements(MapLibre::class)
class ShadowMapLibreStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(context: Context): MapLibre {
            val existing = ReflectionHelpers.getStaticField<MapLibre?>(MapLibre::class.java, "INSTANCE")
            if (existing != null) return existing
            val made = ReflectionHelpers.callConstructor(
                MapLibre::class.java,
                ClassParameter.from(Context::class.java, context.applicationContext),
                ClassParameter.from(String::class.java, null),
            )
            ReflectionHelpers.setStaticField(MapLibre::class.java, "INSTANCE", made)
            return made
        }

        @JvmStatic
        @Resetter
        fun reset() {
            ReflectionHelpers.setStaticField(MapLibre::class.java, "INSTANCE", null)
            MapLibreStandIn.shownMap = null
        }
    }
}

@Implements(MapView::class)
class ShadowMapViewStandIn : ShadowViewGroup() {
    private var map: MapLibreMap? = null

    @Implementation
    protected fun initialize(context: Context, options: MapLibreMapOptions) {
        map = newMap().also { MapLibreStandIn.shownMap = it }
    }

    /** Like the real view, the callback comes from the main looper, not from inside this call. */
    @Implementation
    protected fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map ?: return
        Handler(Looper.getMainLooper()).post { callback.onMapReady(ready) }
    }

    @Implementation protected fun onCreate(savedInstanceState: Bundle?) {}
    @Implementation protected fun onStart() {}
    @Implementation protected fun onResume() {}
    @Implementation protected fun onPause() {}
    @Implementation protected fun onStop() {}
    @Implementation protected fun onDestroy() {}

    private fun newMap(): MapLibreMap {
        // Its own constructor only stores its collaborators; the shadow below answers the members
        // the app calls, so none of them is needed.
        val types = listOf("NativeMap", "Transform", "UiSettings", "Projection",
            "MapLibreMap\$OnGesturesManagerInteractionListener", "CameraChangeDispatcher")
        val params = types.map { ClassParameter.from(Class.forName("org.maplibre.android.maps.$it"), null) } +
            ClassParameter.from(List::class.java, emptyList<Any>())
        return ReflectionHelpers.callConstructor(MapLibreMap::class.java, *params.toTypedArray())
    }
}

@Implements(MapLibreMap::class)
class ShadowMapLibreMapStandIn {
    var camera: CameraPosition = CameraPosition.DEFAULT
    var styleUrl: String? = null

    @Implementation protected fun getCameraPosition(): CameraPosition = camera

    /**
     * Only stores the position: unlike MapLibre, no camera listener is told, so moveCentre reaches
     * the app only through getCameraPosition.
     */
    @Implementation protected fun setCameraPosition(position: CameraPosition) {
        camera = position
    }

    /**
     * Only records the URL; unlike MapLibre, no style is loaded.
     */
    @Implementation protected fun setStyle(url: String) {
        styleUrl = url
    }

    companion object {
        fun of(map: MapLibreMap): ShadowMapLibreMapStandIn = org.robolectric.shadow.api.Shadow.extract(map)
    }
}
