package pl.raldavik.driver.data.repos

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits delayMs, then seeds through GetAssignedTrips only if a connection is still wanted, auth
 * was not rejected, and both trip and job maps are still empty.
 */
internal suspend fun ReposWsClient.seedAssignedTripsIfEmpty(delayMs: Long, token: String) {
    delay(delayMs)
    if (!wantConnected.get() || authRejected) return
    if (tripsById.isNotEmpty() || jobsById.isNotEmpty()) return
    Log.i("ReposWs", "Maps empty after LiveQuery — seeding GetAssignedTripsRequest")
    val r = withContext(Dispatchers.IO) { api.getAssignedTrips(token) }
    if (!r.ok) {
        Log.w("ReposWs", "GetAssignedTrips failed: ${r.error ?: r.httpStatus}")
        reportWsIssue(
            "GetAssignedTrips seed failed: ${r.error ?: r.httpStatus}",
            "ws_seed_trips_failed",
            "warn",
            mapOf("httpStatus" to r.httpStatus.toString()),
        )
        // The cache is bumped on failure too, so observers refresh either way.
        bumpCache()
        return
    }
    seedFromAssignedTripsResult(r.body)
    bumpCache()
}
