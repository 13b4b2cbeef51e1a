package pl.raldavik.driver.ui

import kotlinx.coroutines.flow.FlowCollector

import pl.raldavik.driver.data.mutation.MutationAction

internal class LoginErrorCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<Pair<MutationAction, String>> {
    override suspend fun emit(value: Pair<MutationAction, String>) {
        // The action half of the pair is ignored; only the message reaches the UI.
        val (_, message) = value
        // Each emission overwrites the previous login error, so only the latest message is shown.
        viewModel._loginError.value = message
    }
}
