/*
 * Shows a modal dialog where the driver picks why an order was not delivered and whether the
 * customer gets an SMS. The chosen reason is held as its id in saveable state and turned back into
 * a NotDeliveredReason only on confirm. The SMS flag can be on only when a non-blank phone number
 * exists; both the checkbox and the confirm result mask it with that check. The caller opens and
 * closes the dialog through visible; Anuluj and outside taps call onDismiss.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.util.NotDeliveredReason

/**
 * Dialog niedostarczenia zamówienia. Kierowca wybiera powód z listy
 * (RadioButton). Jeśli klient ma numer telefonu, domyślnie zaznaczone "Wyślij SMS" — kierowca
 * może odznaczyć. Confirm wykonuje callback z (reason, sendSms).
 */
@Composable
fun NotDeliveredDialog(
    visible: Boolean,
    phone: String?,
    onDismiss: () -> Unit,
    onConfirm: (reason: NotDeliveredReason, sendSms: Boolean) -> Unit,
) {
    // Returning before the remember calls drops the dialog's state when hidden, so each reopening
    // starts again from NO_ANSWER and the phone-based SMS default.
    if (!visible) return
    // A phone made only of spaces counts as missing, the same as null or empty.
    val hasPhone = !phone.isNullOrBlank()
    // Keeps the reason's id, not the reason object; confirm maps it back with fromId.
    var selected by rememberSaveable { mutableStateOf(NotDeliveredReason.NO_ANSWER.id) }
    // Keyed on hasPhone, so if the number appears or disappears while the dialog is open, the flag
    // resets to match (on with a phone, off without).
    var sendSms by rememberSaveable(hasPhone) { mutableStateOf(hasPhone) }

    // On confirm, an id that fromId cannot resolve falls back to OTHER, and sendSms is passed as
    // false whenever there is no phone, whatever the state holds.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            DriverPrimaryButton(
                onClick = {
                    val r = NotDeliveredReason.fromId(selected) ?: NotDeliveredReason.OTHER
                    onConfirm(r, sendSms && hasPhone)
                },
            ) { Text("Potwierdź") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Anuluj") }
        },
        title = { Text("Klient niedostępny") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Wybierz powód niedostarczenia:",
                    color = RaldavikMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Draws one row per entry of NotDeliveredReason.all, in that order; tapping
                // anywhere on the row selects it, like tapping the radio button.
                NotDeliveredReason.all.forEach { reason ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.RadioButton) { selected = reason.id }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        RadioButton(
                            selected = selected == reason.id,
                            onClick = { selected = reason.id },
                        )
                        Text(
                            reason.reasonLabel,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                // Without a phone the row's click is disabled, and the handler also checks
                // hasPhone before toggling.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = hasPhone) { if (hasPhone) sendSms = !sendSms }
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows unchecked without a phone even if sendSms is still true.
                    Checkbox(
                        checked = sendSms && hasPhone,
                        onCheckedChange = { if (hasPhone) sendSms = it },
                        enabled = hasPhone,
                    )
                    // Without a phone, the label tells the driver why SMS is unavailable.
                    Text(
                        if (hasPhone) "Wyślij SMS do klienta"
                        else "Brak numeru — SMS niedostępny",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}
