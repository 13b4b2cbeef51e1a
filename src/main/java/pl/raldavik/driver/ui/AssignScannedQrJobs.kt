package pl.raldavik.driver.ui

import pl.raldavik.driver.data.mutation.MutationAction
import pl.raldavik.driver.util.OptimisticDeliveryOverlay

internal fun assignScannedQrJobs(viewModel: DriverViewModel, jobIds: List<String>) {
    val action = MutationAction.AssignJobs(
        summary = "Przypisywanie ${jobIds.size} dostaw…",
        orderIds = jobIds
    )
    viewModel.enqueueMutation(action)
    // Focuses the optimistic pending trip keyed by this action's client id, before the server
    // confirms the assignment.
    viewModel._focusTripId.value = OptimisticDeliveryOverlay.pendingTripId(action.clientActionId)
    viewModel.clearQrScannedOrders()
    viewModel.closeOrderQrScanner()
}
