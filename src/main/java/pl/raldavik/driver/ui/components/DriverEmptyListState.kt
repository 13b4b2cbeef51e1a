package pl.raldavik.driver.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Text and icon shown when a driver list has no entries.
 */
data class DriverEmptyListState(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
)
