package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label for the create-trip button, with the trip count when there is one.
internal fun tripCountLabel(tripCount: Int): @Composable RowScope.() -> Unit = {
    val text = if (tripCount > 0) "Utwórz kurs ($tripCount)" else "Utwórz kurs"
    Text(text = text, maxLines = 1)
}
