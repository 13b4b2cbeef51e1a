package pl.raldavik.driver.ui.screens

import pl.raldavik.driver.data.model.DeliveryJobUi

internal class DriverDestPageContentTypeLambda(
  private val contentType: Function1<DeliveryJobUi, Any?>,
  private val items: List<DeliveryJobUi>,
) : Function1<Int, Any?> {
  /**
   * Resolves the content type per index so rows of the same type can reuse compositions.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
