/*
 * Fills the top app bar's action row with a connection status dot and, outside settings, buttons
 * that ask the view model to open the order QR scanner or refresh the lists. The dot's state
 * combines device network state with the session snapshot. Reading both State values here
 * recomposes the actions whenever either one changes.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.data.model.ConnectionState
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.ConnectionStatusDot

/** Top bar actions: connection indicator, plus QR scanner and refresh buttons outside settings. */
@Composable
internal fun RowScope.TopAppBarActions(
    vm: DriverViewModel,
    networkOnline: State<Boolean>,
    session: State<SessionSnapshot>,
    showSettings: MutableState<Boolean>,
) {
  // Online only when the network is up, the session is connected and nothing is waiting to sync
  val online = networkOnline.value && session.value.connection == ConnectionState.Online && session.value.pendingMutationCount == 0
  // One offline label covers both a lost connection and unsynced work. For example, network up,
  // session Online and pendingMutationCount 2 gives the offline label.
  ConnectionStatusDot(online, Modifier.padding(end = 4.dp), if(online) "Połączenie aktywne" else "Brak synchronizacji lub oczekujące operacje")
  // While settings are shown, only the status dot remains.
  if(!showSettings.value) {
    IconButton(onClick = { vm.openOrderQrScanner() }) {
      Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
    }
    IconButton(onClick = { vm.refreshLists() }) {
      Icon(Icons.Filled.Refresh, contentDescription = null)
    }
  }
}
