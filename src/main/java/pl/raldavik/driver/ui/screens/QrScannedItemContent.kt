package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.raldavik.driver.ui.DriverViewModelLogic

// Renders the scanned order at the given list index.
internal fun qrScannedItemContent(
    items: List<DriverViewModelLogic.QrScannedOrder>
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val it = items.get(index)
    QrScannedRow(
        order = it
    )
}
