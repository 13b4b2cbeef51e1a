/*
 * Holds the icon and two strings for an empty list and draws them as one centered, padded column.
 * A caller builds a DriverEmptyListState and passes it to DriverEmptyList, along with an optional
 * outer modifier.
 */
package pl.raldavik.driver.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.ui.theme.RaldavikMuted

/**
 * Value holder for one empty-list message, with no defaults, so every field must be given.
 */
data class DriverEmptyListState(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
)

/** Pusty stan listy: ikona, tytuł i podtytuł na środku. */
@Composable
fun DriverEmptyList(state: DriverEmptyListState, modifier: Modifier = Modifier) {
    /**
     * Padding is chained after the caller's modifier, so it sits inside any size or background the
     * caller set.
     */
    Column(
        modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription makes accessibility services skip the icon, leaving the
        // message to the two Text lines.
        Icon(state.icon, contentDescription = null, tint = RaldavikMuted)
        Text(state.title, style = MaterialTheme.typography.titleSmall)
        Text(state.subtitle, style = MaterialTheme.typography.bodySmall)
    }
}
