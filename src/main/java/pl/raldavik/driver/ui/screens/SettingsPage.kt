/*
 * Renders the driver's settings screen and sends each user action back to the view model. Toggle
 * values and the session snapshot come in as parameters, while fiscal-printer state is collected
 * here with the lifecycle, so collection pauses while the screen is stopped. Three cards stack in
 * one scrolling column: app switches, fiscal-printer setup with the account's printer list, and
 * device, update, shift and logout actions. A confirmation dialog for removing the selected
 * printer sits outside the column and is driven by a local flag.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverOutlinedButton
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.components.DriverSurfaceCard
import pl.raldavik.driver.ui.theme.RaldavikPageWash
import pl.raldavik.driver.ui.theme.RaldavikWarning
import pl.raldavik.driver.ui.theme.driverSwitchColors

/**
 * Stateless row: tapping anywhere passes !checked, and the switch only moves once the caller feeds
 * back the new value.
 */
@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange, colors = driverSwitchColors())
    }
}

@Composable
internal fun SettingsPage(
    model: DriverViewModel,
    s: SessionSnapshot,
    enableSounds: Boolean,
    allowMultipleReceipts: Boolean,
    notifyNewDeliveries: Boolean,
    completedFilter: CompletedDisplayFilter,
    onOpenCompletedDateDialog: () -> Unit,
    onLogoutConfirm: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting below STARTED and resumes from each flow's
    // latest value when the screen returns.
    val testPrints by model.fiscalTestNonFiscalPrints.collectAsStateWithLifecycle()
    val printers by model.fiscalPrinters.collectAsStateWithLifecycle()
    val selectedPrinterId by model.selectedFiscalPrinterId.collectAsStateWithLifecycle()
    val setupMessage by model.fiscalSetupMessage.collectAsStateWithLifecycle()
    val printersWarning by model.printersEnabledWarning.collectAsStateWithLifecycle()
    val updateWarning by model.updateCheckWarning.collectAsStateWithLifecycle()
    // Saveable so typed text survives rotation; seeded from the model once and not re-read, so a
    // later change to the stored address won't overwrite what is typed.
    var posnetIp by rememberSaveable { mutableStateOf(model.getFiscalPosnetIp()) }
    // Plain remember, so the flag is lost and the dialog closes on a configuration change.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Recomputed on each recomposition; null when nothing is selected or the selected id is
    // missing from the current list, which hides both the remove button and the dialog.
    val configuredPrinter = printers.firstOrNull { it.id == selectedPrinterId }
    // Keyed on Unit, so the model is told once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.onFiscalSettingsVisible() }

    Column(
        Modifier
            .fillMaxSize()
            .background(RaldavikPageWash)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            SettingsSwitch("Dźwięki", enableSounds) { model.setEnableSounds(it) }
            SettingsSwitch("Wiele paragonów do zamówienia", allowMultipleReceipts) { model.setAllowMultipleReceipts(it) }
            SettingsSwitch("Powiadomienia o nowych dostawach", notifyNewDeliveries) { model.setNotifyNewDeliveries(it) }
            SettingsSwitch("Testowe wydruki niefiskalne", testPrints) { model.setFiscalTestNonFiscalPrints(it) }
            TextButton(onClick = onOpenCompletedDateDialog) { Text("Zrealizowane: ${completedFilter.label}") }
        }
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            Text("Drukarka fiskalna", style = MaterialTheme.typography.titleSmall)
            Text(model.fiscalPrinterSummary, style = MaterialTheme.typography.bodySmall)
            Text("Konto: ${model.accountIdSummary}", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = posnetIp,
                onValueChange = { posnetIp = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("IP drukarki Posnet") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Passes the raw field text; the field itself does no checking.
                DriverPrimaryButton(onClick = { model.saveFiscalPrinterByIp(posnetIp) }, modifier = Modifier.weight(1f)) { Text("Zapisz") }
                DriverOutlinedButton(onClick = { model.testFiscalPrinterConnection() }, modifier = Modifier.weight(1f)) { Text("Testuj połączenie") }
            }
            // Blank messages are hidden like null ones; the update warning further down only hides
            // on null.
            setupMessage?.takeIf { it.isNotBlank() }?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            printersWarning?.takeIf { it.isNotBlank() }?.let { Text(it, color = RaldavikWarning) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Drukarki konta", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                TextButton(onClick = { model.refreshFiscalPrinter() }) { Text("Odśwież") }
            }
            // The row and its radio button both select; the radio's state follows
            // selectedPrinterId from the model rather than a local choice.
            printers.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clickable { model.selectFiscalPrinter(p.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = p.id == selectedPrinterId, onClick = { model.selectFiscalPrinter(p.id) })
                    Column(Modifier.weight(1f)) {
                        Text(p.name)
                        // Null parts are dropped so no stray separator appears: a printer with
                        // only a status label shows just that label.
                        Text(listOfNotNull(p.networkAddress, p.statusLabel).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            configuredPrinter?.let { TextButton(onClick = { showDeleteDialog.value = true }) { Text("Usuń drukarkę…") } }
        }
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            Text("Urządzenie: ${model.deviceSummary}", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { model.checkUpdatesManual() }) { Text("Sprawdź aktualizacje") }
            updateWarning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Stopping duty is offered only while the snapshot is on duty; logout is always shown
            // and handled by the caller's callback.
            if (s.onDuty) {
                DriverOutlinedButton(onClick = { model.stopDuty() }, modifier = Modifier.fillMaxWidth()) { Text("Zejdź z pracy") }
            }
            DriverPrimaryButton(onClick = onLogoutConfirm, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Wyloguj") }
        }
    }
    // Both checks are needed: if the selected printer leaves the list while the flag is set, the
    // dialog disappears, and configuredPrinter is never null inside it.
    if (showDeleteDialog.value && configuredPrinter != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = { DeletePrinterButton(model, configuredPrinter, showDeleteDialog) },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Anuluj") } },
            title = { Text("Zapomnieć drukarkę?") },
            text = { Text(configuredPrinter.name) },
        )
    }
}
