package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverEmptyListState

/**
 * Captures the home list inputs, including pending and completed lists and the query and filter
 * states. They are handed to screensLambda69 when the lazy list content is built.
 */
internal class ScreensLambda69(
  private val items: List<DeliveryJobUi>,
  private val isLoading: Boolean,
  private val pending: List<DeliveryJobUi>,
  private val completed: List<DeliveryJobUi>,
  private val selectedIds: Set<String>,
  private val isSelecting: Boolean,
  private val expanded: Set<String>,
  private val viewModel: DriverViewModel,
  private val query: MutableState<String>,
  private val uiState: State<DriverUiState>,
  private val filterState: State<HomeDeliveryFilter>,
  private val emptyState: DriverEmptyListState,
) : Function1<LazyListScope, Unit> {
  /**
   * The captured values go to screensLambda69 in declared order, with the scope appended last.
   */
  override fun invoke(scope: LazyListScope) = screensLambda69(
      items,
      isLoading,
      pending,
      completed,
      selectedIds,
      isSelecting,
      expanded,
      viewModel,
      query,
      uiState,
      filterState,
      emptyState,
      scope
  )
}
