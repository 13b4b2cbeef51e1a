package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label for the receipts button, with the receipt count when there is one.
internal fun fiscalCountLabel(fiscalCount: Int): @Composable RowScope.() -> Unit = {
    val text = if (fiscalCount > 0) "Paragony ($fiscalCount)" else "Paragony"
    Text(text = text, maxLines = 1)
}
