package pl.raldavik.driver.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each session-expiry reason from the collected flow to the view model.
 */
internal class SessionExpiredCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<String> {
    override suspend fun emit(reason: String) {
        viewModel.onSessionExpired(reason)
    }
}
