/*
 * Requests fused location updates on the main looper in a delivery or idle mode, turns each fix
 * into a LocationPayload and posts it to the API on one background thread. An upload happens only
 * after start has stored a token, and at most one runs at a time. setDeliveryMode restarts the
 * request with the other mode's intervals, and stop removes updates and forgets the token. When
 * the server answers 285, updates stop on the main thread and onUpdatesNotRequired fires.
 */
package pl.raldavik.driver.service

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import pl.raldavik.driver.data.model.LatLon
import pl.raldavik.driver.data.model.LocationPayload
import pl.raldavik.driver.data.repos.ReposApiClient

/**
 * GPS w panelu = Fused Location + wysyłka lokalizacji do API.
 * Strategy:
 *  - **Delivery mode**: 5 s interval, 2 s fastest, high accuracy.
 *  - **Idle mode**: 20 s interval, 5 s fastest, high accuracy, min. 5 m przesunięcia.
 */
class GpsUploader(
    context: Context,
    private val api: ReposApiClient,
) {
    /**
     * The same callback object is passed to requestLocationUpdates and removeLocationUpdates, so
     * it identifies this subscription.
     */
    private val client = LocationServices.getFusedLocationProviderClient(context)

    /**
     * A single daemon thread keeps network calls off the main looper and does not keep the JVM
     * alive.
     */
    private val uploadExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "GpsUploader").apply { isDaemon = true }
    }
    /**
     * Set when an upload is handed to the executor and cleared in its finally block, so at most
     * one upload is queued or running.
     */
    private val uploadInFlight = AtomicBoolean(false)

    /**
     * Wall-clock time of the last 2xx response, or 0 before any success.
     */
    private var lastUploadOkAt: Long = 0L

    /** Ostatni udany upload lokalizacji. */
    val lastSuccessfulUploadAtMs: Long
        get() = lastUploadOkAt

    /**
     * Null before start and after stop; while null, fixes still update lastLocation and onAccuracy
     * but are not uploaded.
     */
    private var token: String? = null
    private var deliveryMode: Boolean = false
    val isDeliveryMode: Boolean
        get() = deliveryMode
    var isRunning: Boolean = false
        private set
    private var lastLocation: Location? = null

    /** Wywoływane z wątku UI przy każdej nowej lokalizacji. */
    var onAccuracy: ((Float) -> Unit)? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            lastLocation = loc
            onAccuracy?.invoke(loc.accuracy)
            val t = token ?: return
            enqueueUpload(t, loc)
        }
    }

    /**
     * Called on main thread when the server reports that updates are not required (HTTP 285).
     */
    var onUpdatesNotRequired: (() -> Unit)? = null

    private fun enqueueUpload(authToken: String, loc: Location) {
        // A fix that arrives during an upload is dropped, not queued: with a 2 s fastest interval
        // and a 3 s request, the next fix is skipped.
        if (!uploadInFlight.compareAndSet(false, true)) {
            Log.d(TAG, "skip upload — previous still in flight")
            return
        }
        // Altitude, speed and bearing the fix lacks are sent as 0.0, and a null provider is sent
        // as "fused".
        val payload =
            LocationPayload(
                recordedAtMs = loc.time,
                coordinates =
                    LatLon(
                        lat = loc.latitude,
                        lon = loc.longitude,
                    ),
                accuracyM = loc.accuracy,
                altitudeM = if (loc.hasAltitude()) loc.altitude else 0.0,
                speedMps = if (loc.hasSpeed()) loc.speed.toDouble() else 0.0,
                bearingDeg = if (loc.hasBearing()) loc.bearing.toDouble() else 0.0,
                provider = loc.provider ?: "fused",
                mockDetected = loc.isFromMockProvider,
                batterySave = false,
            )
        uploadExecutor.execute {
            try {
                val code = api.postLocation(authToken, payload)
                // 285 lies in 200..299, so it is logged as OK and sets lastUploadOkAt before the
                // stop below.
                if (code in 200..299) {
                    lastUploadOkAt = System.currentTimeMillis()
                    val lat = loc.latitude
                    val lon = loc.longitude
                    Log.i(
                        TAG,
                        "location OK HTTP $code lat=${"%.5f".format(lat)} lon=${"%.5f".format(lon)} acc=${loc.accuracy}m delivery=$deliveryMode",
                    )
                } else {
                    Log.w(TAG, "location HTTP $code")
                }
                if (code == 285) {
                    Log.i(TAG, "gps_stopped_285 — pausing updates until scheduled restart")
                    // The stop is posted to the main looper, where start, stop and the location
                    // callback run.
                    Handler(Looper.getMainLooper()).post {
                        stopInternal()
                        onUpdatesNotRequired?.invoke()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "location upload failed", e)
            } finally {
                // Clearing the flag in finally matters because a thrown exception would otherwise
                // block every later upload.
                uploadInFlight.set(false)
            }
        }
    }

    fun start(authToken: String, inDelivery: Boolean) {
        // The token and mode are stored before any restart, so the next fix is uploaded with the
        // new token.
        token = authToken
        deliveryMode = inDelivery
        if (isRunning) {
            stopInternal()
        }
        val intervalMs = if (inDelivery) DELIVERY_INTERVAL_MS else IDLE_INTERVAL_MS
        val fastestMs = if (inDelivery) DELIVERY_FASTEST_MS else IDLE_FASTEST_MS
        val request =
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                .setMinUpdateIntervalMillis(fastestMs)
                .setMinUpdateDistanceMeters(if (inDelivery) 0f else 5f)
                .setWaitForAccurateLocation(inDelivery)
                .build()
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        isRunning = true
        Log.i(TAG, "GPS started deliveryMode=$inDelivery interval=${intervalMs}ms fastest=${fastestMs}ms")
    }

    /** Przy zmianie trybu w trakcie działania restartuje aktualizacje z nowymi interwałami. */
    fun setDeliveryMode(inDelivery: Boolean) {
        // Only a running uploader whose mode changes is restarted. Otherwise only the flag
        // changes, and with a null token nothing changes.
        if (isRunning && deliveryMode != inDelivery) {
            val t = token ?: return
            start(t, inDelivery)
        } else {
            deliveryMode = inDelivery
        }
    }

    fun stop() {
        stopInternal()
        // Unlike stopInternal, which the 285 path uses, stop also forgets the token.
        token = null
    }

    private fun stopInternal() {
        // Calling this when already stopped does nothing.
        if (!isRunning) return
        client.removeLocationUpdates(callback)
        isRunning = false
    }

    companion object {
        private const val TAG = "GpsUploader"
        private const val DELIVERY_INTERVAL_MS = 5_000L
        private const val DELIVERY_FASTEST_MS = 2_000L
        private const val IDLE_INTERVAL_MS = 20_000L
        private const val IDLE_FASTEST_MS = 5_000L
    }
}
