package pl.raldavik.driver.ui.screens

import pl.raldavik.driver.data.model.DeliveryJobUi

internal class DriverDestPageKeyLambda(
  private val key: Function1<DeliveryJobUi, Any>,
  private val items: List<DeliveryJobUi>,
) : Function1<Int, Any> {
  /**
   * Maps a list index to the caller's key for that job; index must be within items.
   */
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
