/*
 * Lays out the driver home screen body inside the padding it is given, reading every value from
 * the passed-in states on each recomposition. A column at the top shows progress banners for a
 * pending mutation and for fiscal printing. Below them it shows either the settings page or, only
 * while the driver is on duty, the page for the current destination. Gates are then layered over
 * the column in the same Box. Callbacks hand work to DriverViewModel, or set the MutableState
 * flags and the selection list owned by the caller.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.theme.RaldavikRed
import pl.raldavik.driver.util.ConnectionGateUi

/**
 * Values are read through State wrappers inside the body, so only this scope recomposes when they
 * change.
 */
@Composable
internal fun HomeScreenBodyContent(
    padding: PaddingValues,
    connectionGate: ConnectionGateUi,
    model: DriverViewModel,
    dest: DriverDest,
    session: State<SessionSnapshot>,
    showSettings: MutableState<Boolean>,
    enableSounds: State<Boolean>,
    allowMultipleReceipts: State<Boolean>,
    notifyNewDeliveries: State<Boolean>,
    completedFilter: State<pl.raldavik.driver.data.model.CompletedDisplayFilter>,
    filterDialog: MutableState<Boolean>,
    logoutConfirm: MutableState<Boolean>,
    unassignedSelectionSummary: MutableState<List<String>>,
) {
    // Box stacks its children in order, so the gates declared after the Column are drawn on top of
    // it.
    Box(Modifier.fillMaxSize().padding(padding)) {
        Column(Modifier.fillMaxSize()) {
            // When mutationLabel is null, the banner falls back to a fixed text.
            if (session.value.mutationPending) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = session.value.mutationLabel ?: "Wysyłanie…",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A null fiscalProgress hides the whole block, for example with current 2 and total 5
            // the text reads "Fiskalizacja 2/5: " followed by the label.
            session.value.fiscalProgress?.let { fp ->
                Column(Modifier.fillMaxWidth()) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Fiskalizacja ${fp.current}/${fp.total}: ${fp.label}",
                            modifier = Modifier.weight(1f),
                            color = RaldavikRed,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Cancelling is offered only while fiscalisation is still running
                        if (!fp.label.startsWith("Anulowano") &&
                            !fp.label.startsWith("Paragon wydrukowany") &&
                            !fp.label.startsWith("Błąd")) {
                            TextButton(onClick = { model.cancelFiscal() }) {
                                Text("Anuluj")
                            }
                        }
                    }
                }
            }
            // Settings replace the main content entirely, and its dialog callbacks only raise
            // flags, leaving the dialogs themselves to whoever observes filterDialog and
            // logoutConfirm.
            if (showSettings.value) {
                SettingsPage(
                    model = model,
                    s = session.value,
                    enableSounds = enableSounds.value,
                    allowMultipleReceipts = allowMultipleReceipts.value,
                    notifyNewDeliveries = notifyNewDeliveries.value,
                    completedFilter = completedFilter.value,
                    onOpenCompletedDateDialog = { filterDialog.value = true },
                    onLogoutConfirm = { logoutConfirm.value = true },
                )
            } else {
                // Off duty, the column holds only the banners, and the duty gate below covers the
                // empty area.
                if (session.value.onDuty) {
                    DriverDestPage(
                        dest = dest,
                        s = session.value,
                        model = model,
                        completedFilter = completedFilter.value,
                        onUnassignedSelectionChange = { unassignedSelectionSummary.value = it },
                    )
                }
            }
        }
        // The check on blocksWork keeps this gate from stacking with the connection gate, which
        // takes precedence when both would apply.
        if (!session.value.onDuty && !showSettings.value && !connectionGate.blocksWork) {
            InactiveDutyGate(onStart = { model.startDuty() })
        }
        // This gate also covers an on-duty destination page, but it stays hidden while settings
        // are open, so settings remain reachable without a connection.
        if (!showSettings.value && connectionGate.blocksWork) {
            ConnectionBlockGate(
                g = connectionGate,
                lastSyncEpochMs = session.value.lastSyncEpochMs,
                onRetry = { model.retryConnection() },
            )
        }
    }
}
