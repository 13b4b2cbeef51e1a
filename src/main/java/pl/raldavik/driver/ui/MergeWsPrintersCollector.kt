package pl.raldavik.driver.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MergeWsPrintersCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<Long> {
    /**
     * The emitted value itself is ignored; any emission only triggers a re-merge.
     */
    override suspend fun emit(value: Long) {
        viewModel.mergeWsPrintersIntoList()
    }
}
