/*
 * Builds the title column of the home top bar, picking one of three states in priority order: the
 * selection-summary overlay, then settings mode, then the selected destination. In both text
 * states the session's staff name appears under the title, with a fixed label when the name is
 * null. Two private helpers give both rows the same white, single-line, ellipsized styling.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.data.model.SessionSnapshot

/** Title area of the home top bar: settings or destination title with the staff name below. */
@Composable
internal fun HomeTopBarContent(
    showSelectionSummaryOverlay: Boolean,
    selected: DriverDest,
    showSettings: MutableState<Boolean>,
    session: State<SessionSnapshot>,
) {
  Column(modifier = Modifier.fillMaxWidth()) {
    // The overlay is checked first, so it wins even while settings are open, and the 8 dp spacer
    // replaces both text rows.
    if(showSelectionSummaryOverlay) {
      Spacer(Modifier.height(8.dp))
    } else if(showSettings.value) {
      TopBarTitleText("Ustawienia")
      TopBarSubtitleText(session.value.staffName ?: "Bellavista Kierowca")
    } else {
      TopBarTitleText(selected.title)
      TopBarSubtitleText(session.value.staffName ?: "Bellavista Kierowca")
    }
  }
}

@Composable
private fun TopBarTitleText(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun TopBarSubtitleText(text: String) {
    // At 80% white opacity the subtitle reads as secondary to the title.
    Text(text, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f), maxLines = 1, overflow = TextOverflow.Ellipsis)
}
