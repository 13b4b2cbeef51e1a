package pl.raldavik.driver.ui

import kotlinx.coroutines.flow.FlowCollector

import pl.raldavik.driver.data.model.SessionSnapshot

internal class SessionSnapshotCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<SessionSnapshot> {
    override suspend fun emit(snap: SessionSnapshot) {
        // Without a configured fiscal printer, fetch the fiscal config once a trip with an account shows up.
        if (snap.hasDeliveryData && viewModel.store.fiscalPrinterId <= 0L) {
            // Only trips with a positive account id need fiscal config; null or zero ids never
            // trigger it.
            val needBootstrap = (snap.myTrips + snap.unassignedTrips).any { it.accountId != null && it.accountId > 0L }
            val hasRepoToken = viewModel.store.authToken?.isNotBlank() == true
            // Without a stored auth token the fiscal bootstrap is skipped.
            if (needBootstrap && hasRepoToken) {
                viewModel.bootstrapFiscalConfig(force = false)
            }
        }
        // Runs for every snapshot, whether or not the bootstrap ran.
        viewModel.refreshTipsAndNavForSession(snap)
    }
}
