/*
 * Renders a menu icon that, when tapped, starts a coroutine in the caller's scope to animate the
 * navigation drawer open.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Navigation button that opens the drawer. */
@Composable
internal fun DrawerIconButton(
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
  // DrawerState.open is a suspend function and onClick is not, so the call is launched in the
  // supplied scope.
  IconButton(onClick = { scope.launch { drawerState.open() } }) {
    Icon(Icons.Filled.Menu, contentDescription = null)
  }
}
