package pl.raldavik.driver.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.TripUi
import pl.raldavik.driver.ui.DriverViewModel

/**
 * Holds one job row's inputs for recomposition. It is invoked with the Composer and changed
 * bitmask, which are passed through untouched.
 */
internal class ScreensLambda43(
  private val job: DeliveryJobUi,
  private val trip: TripUi?,
  private val viewModel: DriverViewModel,
  private val flag: Boolean,
  private val selected: Set<String>,
  private val onAction: (DeliveryJobUi, PendingJobAction) -> Unit,
  private val onSelect: (String?) -> Unit,
  private val itemContent: @Composable (DeliveryJobUi) -> Unit,
  private val isActive: Boolean,
  private val isExpanded: Boolean,
  private val index: Int,
  private val count: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * The changed bitmask is forwarded as received; altering it would affect which parameters the
   * callee treats as changed.
   */
  override fun invoke(composer: Composer?, changed: Int) = screensLambda43(
      job,
      trip,
      viewModel,
      flag,
      selected,
      onAction,
      onSelect,
      itemContent,
      isActive,
      isExpanded,
      index,
      count,
      composer,
      changed
  )
}
