// Stand-in for the Google Play services fused location provider (a device part Robolectric cannot
// serve: its requests fail with SERVICE_INVALID and no fix ever comes). ShadowLocationServices
// makes LocationServices.getFusedLocationProviderClient hand out a client that keeps the app's
// location requests; FusedLocationStandIn.deliver(fix) sends a fix to every active request on its
// looper, as the fused provider would. Use with
// @Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"]).
package stubs.location

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object FusedLocationStandIn {
    /** The app's active requests: callback → (request, looper it asked to be called on). */
    val requests = LinkedHashMap<LocationCallback, Pair<LocationRequest, Looper>>()

    fun deliver(fix: Location) {
        // Every fix goes to every request at once; unlike the fused provider, the request's
        // interval and priority are ignored.
        for ((callback, entry) in requests.toList()) {
            Handler(entry.second).post { callback.onLocationResult(LocationResult.create(listOf(fix))) }
        }
    }

    fun fix(lat: Double, lon: Double, accuracyM: Float = 5f) = Location("fused").apply {
        latitude = lat
        longitude = lon
        accuracy = accuracyM
        time = System.currentTimeMillis()
    }

    /** Only the calls GpsUploader makes: request / remove updates with a callback. */
    val client: FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java),
    ) { _, method, args ->
        when {
            method.name == "requestLocationUpdates" && args.size == 3 && args[1] is LocationCallback ->
                requests[args[1] as LocationCallback] = (args[0] as LocationRequest) to (args[2] as Looper)
            method.name == "removeLocationUpdates" && args[0] is LocationCallback -> requests.remove(args[0])
            else -> throw UnsupportedOperationException("FusedLocationStandIn: ${method.name}")
        }
        Tasks.forResult<Void>(null)
    } as FusedLocationProviderClient
}

@Implements(LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationStandIn.client
    }
}
