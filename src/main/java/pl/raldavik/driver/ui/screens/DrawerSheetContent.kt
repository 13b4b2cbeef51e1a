/*
 * Builds the navigation drawer body: a header with the session's staff name and duty status, one
 * row per destination, a settings row, an optional update row, and a separated row for the shift
 * destination. The class reads the caller's State handles on each recomposition and sends
 * navigation back by writing to the shared MutableStates, showSettings and destName. Every row
 * click also closes the drawer on the supplied coroutine scope.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.model.VersionManifest
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.theme.RaldavikBorder
import pl.raldavik.driver.ui.theme.RaldavikDark
import pl.raldavik.driver.ui.theme.RaldavikRed

/**
 * Holds handles owned by the caller, so writes to showSettings and destName change the caller's
 * screen, not local copies.
 */
internal class DrawerSheetContent(
    private val showSettings: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val vm: DriverViewModel,
    private val selected: DriverDest,
    private val destName: MutableState<String>,
    private val session: State<SessionSnapshot>,
    private val completedFilter: State<CompletedDisplayFilter>,
    private val softUpdateAvailable: State<Boolean>,
    private val updateManifest: State<VersionManifest?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Vertical scrolling keeps the lower rows reachable when the drawer is shorter than its
        // content.
        Column(
            Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(top = 28.dp, bottom = 16.dp),
        ) {
            // A null staffName falls back to the fixed label; long names are capped at two lines.
            Text(
                text = session.value.staffName ?: "Trattoria Kierowca",
                style = MaterialTheme.typography.titleMedium,
                color = RaldavikDark,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 4.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (session.value.onDuty) "W pracy" else "Poza pracą",
                style = MaterialTheme.typography.labelMedium,
                color = RaldavikRed,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 28.dp),
            )
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = RaldavikBorder)
            // MyShift is left out here and drawn last, below the divider.
            DriverDest.entries.filter { it != DriverDest.MyShift }.forEach { dest ->
                val count = countFor(session.value, dest, completedFilter.value)
                // For example, a destination with showCountInDrawer and a count of 3 reads "Title
                // (3)", while a count of 0 shows the bare title.
                val label = if (dest.showCountInDrawer && count > 0) {
                    "${dest.title} ($count)"
                } else {
                    dest.title
                }
                DrawerNavRow(
                    label = label,
                    selected = !showSettings.value && selected == dest,
                    onClick = {
                        showSettings.value = false
                        destName.value = dest.name
                        scope.launch { drawerState.close() }
                    },
                )
            }
            // Opening settings leaves destName unchanged, so hiding settings later returns to the
            // earlier destination.
            DrawerNavRow(
                label = "Ustawienia",
                selected = showSettings.value,
                onClick = {
                    showSettings.value = true
                    scope.launch { drawerState.close() }
                },
            )
            if (softUpdateAvailable.value && updateManifest.value != null) {
                // A null or blank versionName falls back to the version code: with
                // latestVersionCode 42 the label reads "v42".
                val versionLabel = updateManifest.value?.versionName?.takeIf { it.isNotBlank() }
                    ?: "v${updateManifest.value?.latestVersionCode}"
                DrawerNavRow(
                    label = "Aktualizacja dostępna · $versionLabel",
                    selected = false,
                    onClick = {
                        scope.launch { drawerState.close() }
                        vm.installUpdate()
                    },
                    accent = true,
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp, horizontal = 16.dp),
                color = RaldavikBorder,
            )
            // Uses the same selection and click rules as the loop above, applied to MyShift.
            DrawerNavRow(
                label = DriverDest.MyShift.title,
                selected = !showSettings.value && selected == DriverDest.MyShift,
                onClick = {
                    showSettings.value = false
                    destName.value = DriverDest.MyShift.name
                    scope.launch { drawerState.close() }
                },
            )
        }
    }
}
