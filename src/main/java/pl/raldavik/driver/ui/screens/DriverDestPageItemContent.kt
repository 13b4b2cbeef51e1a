package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.raldavik.driver.data.model.DeliveryJobUi

// Item content of the DriverDestPage job list
internal class DriverDestPageItemContent(
  private val items: List<DeliveryJobUi>,
) {
  /**
   * Renders the job at index as an unrealized card; index must be valid for items.
   */
  @Composable
  public fun LazyItemScope.Content(index: Int) {
    UnrealizedJobCard(items[index])
  }
}
