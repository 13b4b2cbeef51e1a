/*
 * Renders the body of a screen that blocks use while the connection is not ready, and the
 * ConnectionGateUi passed in decides what it shows. Content stacks, from top to bottom, either a
 * loader or a status icon, then the gate's title and message, an optional last-sync clock time and
 * an optional retry button. The spin State is read during composition, so each change of its value
 * recomposes the column and turns the icon.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.components.PizzaSliceLoader
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikRed
import pl.raldavik.driver.util.ConnectionGateMode
import pl.raldavik.driver.util.ConnectionGateUi

// Content used by ConnectionBlockGate
internal class ConnectionBlockGateColumn(
  private val gate: ConnectionGateUi,
  private val lastSync: Long,
  private val onRetry: () -> Unit,
  private val spin: State<Float>,
) {
  @Composable
  public fun Content() {
    Column(modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
      // showSpinner takes precedence over mode: when it is set, no icon is drawn, whatever the
      // mode.
      if (gate.showSpinner) {
        PizzaSliceLoader(size = 48.dp)
      } else {
        // Connecting and Syncing share the sync icon and every other mode gets the offline cloud.
        // Only Connecting rotates it by spin.value degrees, so a Syncing icon stays still.
        Icon(imageVector = when (gate.mode) {
          ConnectionGateMode.Connecting, ConnectionGateMode.Syncing -> Icons.Filled.Sync
          else -> Icons.Filled.CloudOff
        }, contentDescription = null, tint = RaldavikRed, modifier = Modifier.height(40.dp).width(40.dp).rotate(if (gate.mode == ConnectionGateMode.Connecting) spin.value else 0f))
      }
      // The title is capped at three lines and the message below at six, so long text wraps
      // instead of growing the column without bound.
      Text(text = gate.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, softWrap = true, maxLines = 3)
      Text(text = gate.message, style = MaterialTheme.typography.bodyMedium, color = RaldavikMuted, textAlign = TextAlign.Center, softWrap = true, maxLines = 6)
      // Zero or a negative value hides the line. A positive value is read as epoch milliseconds
      // and shown as device-local HH:mm:ss, so only the time of day appears, never the date.
      if (lastSync > 0L) {
        Text(text = "Ostatnia synchronizacja: ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(lastSync))}", style = MaterialTheme.typography.bodySmall, color = RaldavikMuted, textAlign = TextAlign.Center)
      }
      // The button spans the full width and only invokes onRetry, so the caller decides what a
      // retry does.
      if (gate.showRetry) {
        DriverPrimaryButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
          Text("Spróbuj ponownie")
        }
      }
    }
  }
}
