package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.data.raldavik.DriverMyShiftDto
import pl.raldavik.driver.data.raldavik.DriverRankingDto
import pl.raldavik.driver.data.raldavik.GeocodeCacheEntryDto
import pl.raldavik.driver.data.raldavik.GeocodeCachePaginationDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient
import pl.raldavik.driver.util.NotDeliveredReason
import pl.raldavik.driver.util.SmsSendResult
import pl.raldavik.driver.util.SmsSender

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureSessionStore(application)
    private val raldavikApi = RaldavikApiClient(store)

    private val _geocodeMisses = MutableStateFlow<List<GeocodeCacheEntryDto>>(emptyList())
    private val _geocodePagination = MutableStateFlow(GeocodeCachePaginationDto())
    private val _geocodeBusy = MutableStateFlow(false)
    private val _geocodeMessage = MutableStateFlow<String?>(null)
    var geocodeSearchQuery: String? = null

    private val _myShift = MutableStateFlow<DriverMyShiftDto?>(null)
    private val _ranking = MutableStateFlow<DriverRankingDto?>(null)
    private val _shiftBusy = MutableStateFlow(false)
    private val _shiftMessage = MutableStateFlow<String?>(null)

    private var lastNavAddressSignature: String? = null

    fun markDelivered(jobId: String) {
        val id = jobId.trim()
        val trip = session.value.myTrips.firstOrNull { t -> t.jobs?.any { j -> j.id == id } == true }
        val job = trip?.jobs?.find { j -> j.id == id }
        if (job == null || trip == null || !job.canMarkDelivered(trip)) return

        // Decided before enqueueing, from the trip as it is now: the job's own status change has
        // not been applied yet, so the check must treat this job as the one about to become
        // terminal.
        val finishesTrip = DriverViewModelLogic.shouldFinishTripAfterTerminalJob(trip, id)
        val actions = mutableListOf<MutationAction>(
            MutationAction.ChangeJobStatus(
                message = if (finishesTrip) "Dostarczanie i kończenie kursu…" else "Oznaczanie dostawy…",
                jobId = id,
                status = "Delivered",
            ),
        )
        if (finishesTrip) {
            actions.add(
                MutationAction.ChangeTripStatus(
                    message = "Kończenie kursu…",
                    tripId = trip.id,
                    status = "Finished",
                ),
            )
        }
        // Job change goes first and trip finish second in one batch, so the trip is only finished
        // after its last job is marked; reversing them could finish a trip with an open job.
        enqueueMutations(actions)
        // Navigation happens right after enqueueing, not after the server confirms, so the driver
        // leaves the finished trip even while the mutations are still pending.
        if (finishesTrip) {
            navigateToUnassignedJobsAfterTripFinished()
        }
    }

    fun markNotDelivered(jobId: String, reason: NotDeliveredReason, sendSms: Boolean) {
        val id = jobId.trim()
        val trip = session.value.myTrips.firstOrNull { t -> t.jobs?.any { j -> j.id == id } == true }
        val job = trip?.jobs?.find { j -> j.id == id }
        if (job == null || trip == null || !job.canMarkTerminalStatus(trip)) return

        val finishesTrip = DriverViewModelLogic.shouldFinishTripAfterTerminalJob(trip, id)
        val actions = mutableListOf<MutationAction>(
            MutationAction.ChangeJobStatus(
                message = if (finishesTrip) "Niedostarczenie i kończenie kursu…" else "Oznaczanie niedostarczenia…",
                jobId = id,
                status = "NotDelivered",
                notDeliveredGuilty = reason.guilty,
                notDeliveredReason = reason.reasonLabel,
            ),
        )
        if (finishesTrip) {
            actions.add(
                MutationAction.ChangeTripStatus(
                    message = "Kończenie kursu…",
                    tripId = trip.id,
                    status = "Finished",
                ),
            )
        }
        enqueueMutations(actions)
        if (finishesTrip) {
            navigateToUnassignedJobsAfterTripFinished()
        }

        // The SMS is sent after the status mutations are queued, so a slow or failing SMS never
        // holds up or blocks the status change.
        if (sendSms) {
            sendNotDeliveredSms(job, reason)
        }
    }

    private fun sendNotDeliveredSms(job: DeliveryJobUi, reason: NotDeliveredReason) {
        val phone = job.customerPhone?.trim().orEmpty()
        if (phone.isEmpty()) return
        // Without a key built from the fiscal order id or job id no SMS is sent at all, not even
        // through the SMS app.
        val smsKey = SmsSender.resolveOrderSmsKey(job.fiscalOrderId, job.id) ?: return
        val app = getApplication<Application>()
        // When the SMS cannot be sent directly, let the driver send it from the SMS app.
        when (val result = SmsSender.sendNotDeliveredSms(app, phone, reason.smsBody, smsKey)) {
            // Both a denied permission and a send failure fall back to the SMS app with the same
            // text; any other result needs nothing more.
            SmsSendResult.PermissionDenied ->
                SmsSender.openSmsIntent(app, phone, reason.smsBody)
            is SmsSendResult.Failed ->
                SmsSender.openSmsIntent(app, phone, reason.smsBody)
            else -> Unit
        }
    }

    fun loadGeocodeMisses(page: Int = 1, query: String? = null) {
        // Only a non-null query replaces the stored search; calling with null keeps the previous
        // one, and a blank query is stored as an empty string.
        query?.let { geocodeSearchQuery = it.trim() }
        if (!raldavikApi.isConfigured) {
            _geocodeMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            return
        }
        viewModelScope.launch {
            _geocodeBusy.value = true
            _geocodeMessage.value = null
            // Only the page is sent; the stored search query is not passed to this call.
            val r = withContext(Dispatchers.IO) { raldavikApi.getGeocodeCacheMisses(page) }
            _geocodeBusy.value = false
            if (r.ok && r.body != null) {
                _geocodeMisses.value = r.body.data
                _geocodePagination.value = r.body.pagination
            } else {
                _geocodeMessage.value = r.error ?: "Nie udało się pobrać adresów"
            }
        }
    }

    fun saveManualPin(address: String, lat: Double, lng: Double, onDone: (Boolean) -> Unit = {}) {
        if (!raldavikApi.isConfigured) {
            _geocodeMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            onDone(false)
            return
        }
        viewModelScope.launch {
            _geocodeBusy.value = true
            _geocodeMessage.value = null
            val r = withContext(Dispatchers.IO) {
                raldavikApi.postGeocodeCache(
                    address = address,
                    lat = lat,
                    lng = lng,
                    driverStaffId = store.staffId.takeIf { it > 0 },
                )
            }
            _geocodeBusy.value = false
            if (r.ok) {
                _geocodeMessage.value = "Pinezka zapisana"
                // Clearing the signature to an empty string makes the next nav refresh treat the
                // address set as changed, so the new pin is used instead of a cached route.
                lastNavAddressSignature = ""
                refreshTipsAndNavForSession(session.value)
                // Reloads the page the user is on rather than page 1, so the saved address drops
                // out of the list without losing their place.
                loadGeocodeMisses(_geocodePagination.value.page)
                onDone(true)
            } else {
                _geocodeMessage.value = r.error ?: "Nie udało się zapisać pinezki"
                onDone(false)
            }
        }
    }

    fun clearGeocodeMessage() {
        _geocodeMessage.value = null
    }

    fun loadMyShiftAndRanking() {
        if (!raldavikApi.isConfigured) {
            _shiftMessage.value = "Brak konfiguracji API Raldavik (ingest key)."
            return
        }
        val staffId = store.staffId
        // Zero or negative means no logged-in driver, so no request is made.
        if (staffId <= 0L) {
            _shiftMessage.value = "Brak staffId — zaloguj się ponownie."
            return
        }
        viewModelScope.launch {
            _shiftBusy.value = true
            _shiftMessage.value = null
            val shiftResult = withContext(Dispatchers.IO) {
                raldavikApi.getOdpowiedzialnyShift(driverStaffId = staffId)
            }
            // Ranking is fetched after the shift, one after the other; a failed shift call does
            // not skip it.
            val rankResult = withContext(Dispatchers.IO) { raldavikApi.getDriverRanking() }
            _shiftBusy.value = false

            if (shiftResult.ok && shiftResult.body != null) {
                _myShift.value = shiftResult.body
            } else {
                _shiftMessage.value = shiftResult.error ?: "Nie udało się pobrać zmiany"
            }
            if (rankResult.ok && rankResult.body != null) {
                _ranking.value = rankResult.body
            } else if (_shiftMessage.value == null) {
                _shiftMessage.value = rankResult.error ?: "Nie udało się pobrać rankingu"
            }
        }
    }

}
