package pl.raldavik.driver.ui.screens

import androidx.compose.material3.DrawerState

// Helper used by HomeScreen lambda for coroutine close
internal suspend fun homeScreenDrawerClose(drawerState: DrawerState) {
  // Suspends until the drawer close animation ends, so it must run inside a coroutine.
  drawerState.close()
}
