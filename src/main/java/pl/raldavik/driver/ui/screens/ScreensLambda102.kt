package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverEmptyListState

/**
 * Captures the job lists, callbacks and GPS-related states so the lazy list body can run later as
 * a plain LazyListScope function. Every call forwards the same captured values plus the scope.
 */
internal class ScreensLambda102(
  private val items: List<DeliveryJobUi>,
  private val extraItems: List<DeliveryJobUi>,
  private val viewModel: DriverViewModel,
  private val isEnabled: Boolean,
  private val selected: Set<String>,
  private val onAction: (DeliveryJobUi, PendingJobAction) -> Unit,
  private val onSelect: (String?) -> Unit,
  private val itemContent: @Composable (DeliveryJobUi) -> Unit,
  private val stateA: State<Double?>,
  private val stateB: State<GpsStatus>,
  private val emptyState: DriverEmptyListState,
) : Function1<LazyListScope, Unit> {
  /**
   * Argument order must match screensLambda102 exactly; several parameters share a type, so a swap
   * would still compile.
   */
  override fun invoke(scope: LazyListScope) = screensLambda102(
      items,
      extraItems,
      viewModel,
      isEnabled,
      selected,
      onAction,
      onSelect,
      itemContent,
      stateA,
      stateB,
      emptyState,
      scope
  )
}
