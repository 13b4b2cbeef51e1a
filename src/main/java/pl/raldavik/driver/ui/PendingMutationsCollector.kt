package pl.raldavik.driver.ui

import kotlinx.coroutines.flow.FlowCollector

import pl.raldavik.driver.data.mutation.MutationActionUi

internal class PendingMutationsCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<List<MutationActionUi>> {
    override suspend fun emit(value: List<MutationActionUi>) {
        // Replaces the whole pending list on every emission rather than merging, so an empty list
        // clears it.
        viewModel._pendingMutations.value = value
    }
}
