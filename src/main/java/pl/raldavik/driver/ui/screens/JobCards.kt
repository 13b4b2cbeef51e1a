/*
 * Draws the cards that make up the job and trip lists: selectable unassigned jobs, read-only
 * unrealized jobs, and the header, job and footer rows of a trip. Each job card lays out its
 * fields through one shared details block and its buttons through a horizontally scrolling row.
 * The receipt button is shared by selectable and trip job cards. Job buttons report a
 * PendingJobAction through onAction instead of changing the job, while trip headers and footers
 * call the view model directly to assign, start or finish a trip.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.DriverViewModelLogic
import pl.raldavik.driver.ui.components.DriverOutlinedButton
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.theme.DriverCardPadding
import pl.raldavik.driver.ui.theme.RaldavikBorder
import pl.raldavik.driver.ui.theme.RaldavikDeliveredBg
import pl.raldavik.driver.ui.theme.RaldavikError
import pl.raldavik.driver.ui.theme.RaldavikErrorBg
import pl.raldavik.driver.ui.theme.RaldavikHeroGradient
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikSelectedBg
import pl.raldavik.driver.ui.theme.RaldavikSurfaceElevated
import pl.raldavik.driver.ui.theme.RaldavikWarning
import pl.raldavik.driver.ui.theme.RaldavikWarningBgSoft
import pl.raldavik.driver.util.DeliveryTimeLabels
import pl.raldavik.driver.util.DeliveryUrgency
import pl.raldavik.driver.util.StatusLabels

/** Order label, status, urgency badge, address, time and payment, products and remarks of one job. */
@Composable
private fun JobDetails(job: DeliveryJobUi, compact: Boolean = false) {
    // Emits its texts without a container of its own, so they stack in the caller's Column. The
    // urgency is computed once and used for both the badge text and its colour: Late uses the
    // error colour and any other badge the warning colour.
    val urgency = DeliveryTimeLabels.urgency(job)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing or blank order label falls back to a generic title. The status and badge texts
        // are left out when their label helpers return null.
        Text(job.orderLabel?.takeIf { it.isNotBlank() } ?: "Zamówienie", style = MaterialTheme.typography.titleSmall)
        StatusLabels.jobDisplayLabel(job.status)?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = RaldavikMuted) }
        DeliveryTimeLabels.badgeLabel(urgency, job.deliveryTimeEpochMs)?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = if (urgency == DeliveryUrgency.Late) RaldavikError else RaldavikWarning)
        }
    }
    Text(job.address, style = MaterialTheme.typography.bodyLarge)
    // Only the parts that are not null are joined with a middle dot. The due amount uses Polish
    // formatting with two decimals, so 12.5 becomes "12,50 zł".
    val meta = listOfNotNull(
        DeliveryTimeLabels.addressTimeLabel(job),
        StatusLabels.payment(job.paymentHint),
        job.paymentDueAmount?.let { String.format(Locale("pl", "PL"), "%.2f zł", it) },
    )
    if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    // Compact cards leave out the product lines, and blank remarks are skipped as well.
    if (!compact && job.productSummaryLines.isNotEmpty()) {
        Text(job.productSummaryLines.joinToString(", "), style = MaterialTheme.typography.bodyMedium)
    }
    job.customerRemarks?.takeIf { it.isNotBlank() }?.let { Text("Uwagi: $it", style = MaterialTheme.typography.bodySmall) }
}

/** The receipt action, when the job offers one; disabled while its order prints or fiscalization is unavailable. */
@Composable
private fun ReceiptButton(
    job: DeliveryJobUi,
    canFiscalize: Boolean,
    busyOrderIds: Set<String>,
    testDemo: Boolean,
    allowMultiple: Boolean,
    onAction: (DeliveryJobUi, PendingJobAction) -> Unit,
) {
    // Nothing is drawn when the logic says the job has no fiscal action under the current
    // test-demo and multiple-receipt settings.
    if (!DriverViewModelLogic.jobShowsFiscalAction(job, testDemo, allowMultiple)) return
    // An order counts as busy when its fiscal order id, as a string, is among the ids being
    // printed.
    val busy = job.fiscalOrderId.toString() in busyOrderIds
    // Busy takes precedence over an existing receipt: a busy job reads as printing even if it
    // already has a receipt. A job that already has a receipt offers another one.
    val label = when {
        busy -> "Drukowanie…"
        job.hasReceipt -> "Kolejny paragon"
        else -> "Paragon"
    }
    // The button is enabled only when fiscalization is possible and this order is not printing.
    TextButton(onClick = { onAction(job, PendingJobAction.Receipt) }, enabled = canFiscalize && !busy) { Text(label) }
}

@Composable
internal fun SelectableJobCard(
    job: DeliveryJobUi,
    selected: Boolean,
    onToggle: () -> Unit,
    canFiscalize: Boolean,
    fiscalBusyOrderIds: Set<String>,
    onAction: (DeliveryJobUi, PendingJobAction) -> Unit,
    compact: Boolean = false,
    fiscalTestDemo: Boolean,
    allowMultipleReceipts: Boolean,
) {
    // Tapping anywhere on the row toggles the selection.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) RaldavikSelectedBg else RaldavikSurfaceElevated)
            .clickable(onClick = onToggle)
            .padding(DriverCardPadding),
    ) {
        // The checkbox ignores the value it is given and calls the same toggle as the row.
        Checkbox(checked = selected, onCheckedChange = { onToggle() })
        Column(Modifier.weight(1f)) {
            JobDetails(job, compact)
            // The actions scroll sideways so they stay reachable on narrow screens. The receipt
            // button may add nothing.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                TextButton(onClick = { onAction(job, PendingJobAction.Assign) }) { Text("Przypisz do mnie") }
                TextButton(onClick = { onAction(job, PendingJobAction.Preview) }) { Text("Podgląd") }
                ReceiptButton(job, canFiscalize, fiscalBusyOrderIds, fiscalTestDemo, allowMultipleReceipts, onAction)
            }
        }
    }
    // Each card draws its own divider below itself.
    HorizontalDivider(color = RaldavikBorder)
}

/** Cancelled, not delivered or failed job: read-only. */
@Composable
internal fun UnrealizedJobCard(job: DeliveryJobUi) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(RaldavikErrorBg)
            .padding(DriverCardPadding),
    ) {
        JobDetails(job)
        // The status and time line appears only when the activity time yields a clock label.
        DeliveryTimeLabels.clock(job.activityEpochMs)?.let {
            Text("${StatusLabels.job(job.status)} · $it", style = MaterialTheme.typography.bodySmall, color = RaldavikError)
        }
    }
    HorizontalDivider(color = RaldavikBorder)
}

/** Trip header on the hero gradient: number, status, progress, and assign or start. */
@Composable
internal fun TripHeaderRow(entry: TripListEntry.Header, vm: DriverViewModel) {
    val trip = entry.trip
    // Top padding comes before the background, so the gap above the header stays unpainted and
    // separates trips.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(RaldavikHeroGradient)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        val range = DeliveryTimeLabels.tripDurationRange(trip.startedAtEpochMs, trip.finishedAtEpochMs)
        // The trip index is zero-based, so index 0 reads "Kurs 1". The status, progress and
        // duration range are joined only when present.
        Text(
            listOfNotNull("Kurs ${entry.tripIndex + 1}", StatusLabels.trip(trip.status), trip.progressLabel, range).joinToString(" · "),
            style = MaterialTheme.typography.titleSmall,
            color = Color.White,
        )
        // Late gets its own warning. Any other urgency except None is shown as a delivery within
        // five minutes.
        if (entry.urgency != DeliveryUrgency.None) {
            Text(if (entry.urgency == DeliveryUrgency.Late) "Spóźnione dostawy" else "Dostawa za ≤5 min", color = RaldavikWarningBgSoft)
        }
        // Assigning takes precedence: the start button is offered only when the header does not
        // ask for assignment and the trip can be started.
        if (entry.showAssignTrip) {
            DriverPrimaryButton(onClick = { vm.assignTripToMe(trip.id) }, modifier = Modifier.padding(top = 8.dp)) { Text("Przypisz kurs do mnie") }
        } else if (trip.canStartTrip) {
            DriverPrimaryButton(onClick = { vm.startTrip(trip.id) }, modifier = Modifier.padding(top = 8.dp)) { Text("Rozpocznij kurs") }
        }
    }
}

/** One job of a trip with the actions its state allows. */
@Composable
internal fun TripJobRow(
    entry: TripListEntry.Job,
    vm: DriverViewModel,
    canFiscalize: Boolean,
    fiscalBusyOrderIds: Set<String>,
    onAction: (DeliveryJobUi, PendingJobAction) -> Unit,
    fiscalTestDemo: Boolean,
    allowMultipleReceipts: Boolean,
) {
    val job = entry.job
    // The divider goes above the row when the entry asks for it.
    if (entry.showDivider) HorizontalDivider(color = RaldavikBorder)
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (job.isDelivered) RaldavikDeliveredBg else RaldavikSurfaceElevated)
            .padding(DriverCardPadding),
    ) {
        JobDetails(job)
        // Tips are fetched from the view model on every recomposition. Tips with a null or blank
        // body are dropped, and the rest are listed one per line.
        vm.tipsForAddress(job.address).mapNotNull { it.body?.takeIf { b -> b.isNotBlank() } }.forEach {
            Text("Info: $it", style = MaterialTheme.typography.bodySmall, color = RaldavikWarning)
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Both delivery outcomes are offered together, and only when the job allows marking
            // against this trip.
            if (job.canMarkDelivered(entry.trip)) {
                TextButton(onClick = { onAction(job, PendingJobAction.Deliver) }) { Text("Dostarczone") }
                TextButton(onClick = { onAction(job, PendingJobAction.NotDelivered) }) { Text("Niedostarczone") }
            }
            // Navigation is hidden for finished jobs, while preview, receipt and adding a tip stay
            // available.
            if (!job.isFinished) TextButton(onClick = { onAction(job, PendingJobAction.Navigate) }) { Text("Nawiguj") }
            TextButton(onClick = { onAction(job, PendingJobAction.Preview) }) { Text("Podgląd") }
            ReceiptButton(job, canFiscalize, fiscalBusyOrderIds, fiscalTestDemo, allowMultipleReceipts, onAction)
            TextButton(onClick = { onAction(job, PendingJobAction.AddTip) }) { Text("Dodaj info") }
        }
    }
}

/** Closes the trip block; a trip in progress can be finished here. */
@Composable
internal fun TripFooterRow(entry: TripListEntry.Footer, vm: DriverViewModel) {
    // The padded strip is drawn even when the trip cannot be finished, so every trip block ends
    // the same way.
    Column(Modifier.fillMaxWidth().background(RaldavikSurfaceElevated).padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (entry.trip.canFinishTrip) {
            DriverOutlinedButton(onClick = { vm.finishTrip(entry.trip.id) }, modifier = Modifier.fillMaxWidth()) { Text("Zakończ kurs") }
        }
    }
}

/** Note for other drivers about a delivery address. */
@Composable
internal fun AddressTipDialog(address: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The typed text survives recreation. Saving is disabled while it is blank, and the text goes
    // to onSave untrimmed.
    var body by rememberSaveable { mutableStateOf("") }
    // The dialog does not close itself after saving; closing is left to the caller through onSave
    // or onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(body) }, enabled = body.isNotBlank()) { Text("Zapisz") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Info dla kierowców") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(address, style = MaterialTheme.typography.bodySmall, color = RaldavikMuted)
                OutlinedTextField(value = body, onValueChange = { body = it }, label = { Text("Treść informacji") })
            }
        },
    )
}
