package pl.raldavik.driver.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pl.raldavik.driver.data.local.SecureSessionStore
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.repos.ReposApiClient
import pl.raldavik.driver.service.DriverSessionService
import pl.raldavik.driver.ui.DriverViewModelLogic.QrScanItemStatus
import pl.raldavik.driver.ui.DriverViewModelLogic.QrScannedOrder
import pl.raldavik.driver.util.NetworkMonitor
import pl.raldavik.driver.util.PermissionGpsGate
import pl.raldavik.driver.util.QrOrderCodeParser

class DriverViewModel(application: Application) : AndroidViewModel(application) {
  private val store = SecureSessionStore(application)
  private val api = ReposApiClient()
  val session: StateFlow<SessionSnapshot> = DriverSessionService.liveSnapshot
  // Permission and GPS gate status; duty can only start once it is satisfied.
  private val _permStatus = MutableStateFlow(PermissionGpsGate.check(application))
  private val _screen = MutableStateFlow(Screen.Permissions)
  private val _loginError = MutableStateFlow<String?>(null)
  private val _focusTripId = MutableStateFlow<String?>(null)
  private val _qrScannedOrders = MutableStateFlow<List<QrScannedOrder>>(emptyList())
  private val _qrScanFlash = MutableStateFlow<String?>(null)
  private val networkMonitor = NetworkMonitor(application)

  enum class Screen {
    Permissions,
    UpdateRequired,
    Login,
    Home,
  }

  fun onOrderQrScanned(raw: String) {
    val uuid =
        pl.raldavik.driver.util.QrOrderCodeParser.parseUuid(raw) ?: run {
          _qrScanFlash.value = "Nieprawidłowy kod QR"
          return
        }
    // Comparison ignores case, so the same UUID in upper and lower case counts as one order.
    if (_qrScannedOrders.value.any { it.uuid.equals(uuid, ignoreCase = true) }) {
      _qrScanFlash.value = "Już na liście"
      return
    }
    val pending =
        QrScannedOrder(
            uuid = uuid,
            displayLabel = raw.trim(),
            status = QrScanItemStatus.Resolving,
        )
    // The placeholder is added before any lookup, so the row shows as Resolving at once. This also
    // makes a rescan during the lookup count as a duplicate.
    _qrScannedOrders.value = _qrScannedOrders.value + pending
    // When the code already carries an order id, the network lookup is skipped and the result is
    // treated as successful with no short id.
    val orderId = QrOrderCodeParser.parseOid(raw)
    viewModelScope.launch {
      // The snapshot is read once, when the coroutine starts. Changes to the session made during
      // the IO lookup are not seen by this enrichment.
      val snap = session.value
      val resolved =
          if (orderId != null) {
            DriverViewModelLogic.enrichScannedOrder(
                pending,
                snap,
                rpcOrderId = orderId,
                rpcShortId = null,
                rpcOk = true,
                rpcError = null,
            )
          } else {
            val result = withContext(Dispatchers.IO) { resolveQrOrder(getApplication(), raw) }
            val row = result.body?.results?.firstOrNull()
            // A failed call and an empty result both become an error entry. When the call gives no
            // message, "rpc_error" is used.
            if (!result.ok || row == null) {
              DriverViewModelLogic.enrichScannedOrder(
                  pending,
                  snap,
                  rpcOrderId = null,
                  rpcShortId = null,
                  rpcOk = false,
                  rpcError = result.error ?: "rpc_error",
              )
            } else {
              DriverViewModelLogic.enrichScannedOrder(
                  pending,
                  snap,
                  rpcOrderId = row.orderId,
                  rpcShortId = row.shortId,
                  rpcOk = row.ok,
                  rpcError = row.error,
              )
            }
          }
      // Replace by UUID, not by index, because the list can change while the lookup is suspended.
      // If the row was removed in the meantime, the map finds no match and the result is dropped
      // rather than added back.
      _qrScannedOrders.value =
          _qrScannedOrders.value.map { if (it.uuid.equals(uuid, ignoreCase = true)) resolved else it }
      _qrScanFlash.value =
          if (resolved.status != QrScanItemStatus.Error) {
            "Dodano ${resolved.displayLabel}"
          } else {
            resolved.errorMessage ?: "Błąd"
          }
    }
  }

  private fun rematchQrScannedAgainstSession() {
    val scanned = _qrScannedOrders.value
    // With nothing scanned there is nothing to rematch, so the state is left untouched.
    if (scanned.isEmpty()) return
    _qrScannedOrders.value = DriverViewModelLogic.rematchScannedOrders(scanned, session.value)
  }

  /** Queues fiscalization for the orders on the QR scan list. */
  fun fiscalizeScannedQrOrders() {
    val ids = DriverViewModelLogic.fiscalOrderIdLabelsFromScanned(_qrScannedOrders.value)
    if (ids.isEmpty()) {
      _loginError.value = "Brak zamówień do fiskalizacji na liście skanów"
      return
    }
    enqueueFiscalForOrders(ids)
  }

  fun createTripFromScannedQrOrders() {
    if (session.value.hasUnfinishedTrip) {
      _loginError.value = "Zakończ bieżący kurs przed utworzeniem nowego"
      return
    }
    // Only unassigned deliveries among the scanned orders give job ids. Scanned orders that are
    // already assigned are left out.
    val jobIds = DriverViewModelLogic.tripJobIdsFromScanned(_qrScannedOrders.value)
    if (jobIds.isEmpty()) {
      _loginError.value = "Brak nieprzypisanych dostaw wśród zeskanowanych zamówień"
      return
    }
    viewModelScope.launch { createTripFromJobs(jobIds) }
  }

  fun retryConnection() {
    // Re-check connectivity before reconnecting.
    networkMonitor.refresh()
    viewModelScope.launch {
      if (DriverSessionService.instance == null) {
        DriverSessionService.start(getApplication())
        // Gives the freshly started service time to set its instance. If it is still null
        // afterwards, the safe calls below do nothing.
        delay(400)
      }
      DriverSessionService.instance?.retryConnection()
      DriverSessionService.instance?.refreshLists()
      // Flush queued mutations.
      DriverSessionService.instance?.mutationQueue()?.kick()
      // Re-applies duty when the stored wish is on but the session says off. The snapshot is
      // flipped to on before any confirmation arrives.
      if (store.onDutyDesired && !session.value.onDuty) {
        DriverSessionService.instance?.applyDutyDesired()
        DriverSessionService.liveSnapshot.value =
            DriverSessionService.liveSnapshot.value.copy(onDuty = true)
      }
      // Silent update re-check.
      silentUpdateCheck()
    }
  }

  /** Optimistic "Wejdź do pracy": the change is queued as a mutation and confirmed later. */
  fun startDuty() {
    // The local duty wish is saved only after the permission gate passes, so a denied start leaves
    // the stored state unchanged.
    if (!_permStatus.value.isSatisfied) {
      // Duty needs permissions — show the permission screen.
      _screen.value = Screen.Permissions
      return
    }
    // Persist the desired duty state.
    store.onDutyDesired = true
    // Immediate dashboard feedback.
    DriverSessionService.liveSnapshot.value =
        DriverSessionService.liveSnapshot.value.copy(onDuty = true)
    DriverSessionService.start(getApplication())
    // Queue the duty change as a mutation.
    enqueueMutation(
        pl.raldavik.driver.data.mutation.MutationAction.ChangeDuty(
            label = "Wejście do pracy…",
            onDuty = true,
        ),
    )
    // Apply the desired duty state if the service is running.
    DriverSessionService.instance?.applyDutyDesired()
  }

  /** Optimistic "Zejdź z pracy": the change is queued when the service runs, otherwise sent directly. */
  fun stopDuty() {
    // Persist the desired duty state.
    store.onDutyDesired = false
    // The snapshot is flipped to off right away, whether or not the change later reaches the
    // server.
    DriverSessionService.liveSnapshot.value =
        DriverSessionService.liveSnapshot.value.copy(onDuty = false)
    val service = DriverSessionService.instance
    if (service != null) {
      service.enqueueMutation(
          pl.raldavik.driver.data.mutation.MutationAction.ChangeDuty(
              label = "Zejście z pracy…",
              onDuty = false,
          ),
      )
      service.applyDutyDesired()
    } else {
      // Service not running — send the status change in the background, without queueing.
      val token = store.authToken
      val sid = store.staffId
      // Without a non-blank token and a positive staff id, nothing is sent. The change then exists
      // only in local state and the stored wish.
      if (!token.isNullOrBlank() && sid > 0L) {
        viewModelScope.launch(Dispatchers.IO) {
          api.changeDriverStatus(token, sid, onDuty = false)
        }
      }
    }
  }

  fun assignTripToMe(tripId: String) {
    val id = tripId.trim()
    if (id.isEmpty()) return
    enqueueMutation(
        pl.raldavik.driver.data.mutation.MutationAction.AssignTrip(
            label = "Przypisywanie kursu…",
            tripId = id,
        ),
    )
    _focusTripId.value = id
  }

  fun assignJobToMe(jobId: String) {
    assignJobsToMe(listOf(jobId))
  }

  fun assignJobsToMe(jobIds: List<String>) {
    // Ids are trimmed, blanks are dropped and duplicates removed. For example, [" a", "a", ""]
    // becomes ["a"], which picks the single-delivery label.
    val cleaned = jobIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (cleaned.isEmpty()) return
    if (session.value.hasUnfinishedTrip) {
      _loginError.value = "Zakończ bieżący kurs przed utworzeniem nowego"
      return
    }
    val label =
        if (cleaned.size == 1) {
          "Przypisywanie dostawy…"
        } else {
          "Przypisywanie ${cleaned.size} dostaw…"
        }
    val action =
        pl.raldavik.driver.data.mutation.MutationAction.AssignJobs(
            label = label,
            jobIds = cleaned,
        )
    enqueueMutation(action)
    // Focus moves to a pending trip id derived from the action's client id, so the UI can point at
    // the trip before the server assigns one.
    _focusTripId.value =
        pl.raldavik.driver.util.OptimisticDeliveryOverlay.pendingTripId(action.clientActionId)
  }

  fun startTrip(tripId: String) {
    // The input is trimmed before matching, while the stored trip ids are compared as they are.
    val trip = session.value.myTrips.find { it.id == tripId.trim() } ?: return
    if (!trip.canStartTrip) return
    enqueueMutation(
        pl.raldavik.driver.data.mutation.MutationAction.ChangeTripStatus(
            label = "Rozpoczynanie kursu…",
            tripId = tripId.trim(),
            status = "InProgress",
        ),
    )
  }

  fun finishTrip(tripId: String) {
    val trip = session.value.myTrips.find { it.id == tripId.trim() } ?: return
    if (!trip.canFinishTrip) return
    enqueueMutation(
        pl.raldavik.driver.data.mutation.MutationAction.ChangeTripStatus(
            label = "Kończenie kursu…",
            tripId = tripId.trim(),
            status = "Finished",
        ),
    )
    // Navigation happens right after queueing, not after the server confirms that the trip is
    // finished.
    navigateToUnassignedJobsAfterTripFinished()
  }

  companion object
}
