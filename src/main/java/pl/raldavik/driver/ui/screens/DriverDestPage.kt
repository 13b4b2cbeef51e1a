/*
 * Renders the page for one driver destination. Address pins and the shift page go to their own
 * composables. Unassigned jobs get a search field, state chips and multi-select with a bulk assign
 * button; unrealized jobs get a plain list; every other destination shows trips flattened into
 * header, job and footer rows. Job cards report actions through one callback: assign, deliver,
 * receipt and navigate go straight to the view model or a navigation intent, while the remaining
 * actions are stored in pending and the matching dialog is composed after the page. All lists come
 * from CompletedDisplayFilterLogic with the completed filter passed in.
 */
package pl.raldavik.driver.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverEmptyList
import pl.raldavik.driver.ui.components.DriverEmptyListState
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.components.PizzaSliceLoader
import pl.raldavik.driver.ui.theme.DriverListContentPadding
import pl.raldavik.driver.ui.theme.RaldavikPageWash
import pl.raldavik.driver.util.CompletedDisplayFilterLogic
import pl.raldavik.driver.util.DriverListDest
import pl.raldavik.driver.util.NavigationIntents
import pl.raldavik.driver.util.SelectedJobsCategorySummary

/** What a job card asks for; NotDelivered, Preview and AddTip wait on a dialog. */
enum class PendingJobAction { Assign, Deliver, NotDelivered, Receipt, Navigate, Preview, AddTip }

/** Quality of the last GPS fix, from its accuracy in metres. */
enum class GpsStatus(val label: String) {
    NoFix("Brak sygnału GPS"),
    Weak("Słaby sygnał GPS"),
    Good("GPS aktywny"),
    ;

    companion object {
        /**
         * Example: 12.5 m and exactly 50.0 m are Good, 50.1 m is Weak, and a missing fix is NoFix.
         * There is no lower bound, so any value up to 50 counts as Good.
         */
        fun of(accuracyM: Double?): GpsStatus = when {
            accuracyM == null -> NoFix
            accuracyM <= 50.0 -> Good
            else -> Weak
        }
    }
}

/** Which unassigned jobs the list shows by their state. */
enum class HomeDeliveryFilter(val label: String) {
    All("Wszystkie"),
    Pending("Do realizacji"),
    Completed("Zakończone"),
}

/** Counting and filtering live in util under DriverListDest, which shares the list destinations' names. */
internal val DriverDest.listDest: DriverListDest?
    get() = DriverListDest.entries.firstOrNull { it.name == name }

/**
 * A destination that has no DriverListDest of the same name counts as 0.
 */
internal fun countFor(s: SessionSnapshot, dest: DriverDest, filter: CompletedDisplayFilter): Int =
    dest.listDest?.let { CompletedDisplayFilterLogic.countFor(s, it, filter) } ?: 0

/**
 * The else branch takes every destination not named above, so it carries the unrealized-jobs text.
 */
private fun emptyStateFor(dest: DriverDest): DriverEmptyListState = when (dest) {
    DriverDest.MyTrips -> DriverEmptyListState("Brak aktywnego kursu", "Przypisz dostawy lub kurs, aby zacząć.", Icons.Filled.Route)
    DriverDest.UnassignedJobs -> DriverEmptyListState("Brak nieprzypisanych dostaw", "Nowe dostawy pojawią się tutaj.", Icons.Filled.Inbox)
    DriverDest.UnassignedTrips -> DriverEmptyListState("Brak nieprzypisanych kursów", "Nowe kursy pojawią się tutaj.", Icons.Filled.LocalShipping)
    DriverDest.CompletedTrips -> DriverEmptyListState("Brak zrealizowanych dostaw", "Zakres zmienisz w ustawieniach.", Icons.Filled.CheckCircle)
    else -> DriverEmptyListState("Brak niezrealizowanych dostaw", "Anulowane i niedostarczone pojawią się tutaj.", Icons.Filled.Block)
}

/** Loader while the first data is on its way, the empty state afterwards. */
private fun LazyListScope.emptyItem(s: SessionSnapshot, dest: DriverDest) {
    item(key = "empty") {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Until the session has delivery data, the item shows the loader, so an empty list
            // before the first load is not reported as empty.
            if (!s.hasDeliveryData) PizzaSliceLoader(Modifier.padding(32.dp)) else DriverEmptyList(emptyStateFor(dest))
        }
    }
}

/**
 * onUnassignedSelectionChange receives the aggregated summary of the selected unassigned jobs
 * whenever that selection changes, and an empty list when the unassigned page leaves composition.
 */
@Composable
internal fun DriverDestPage(
    dest: DriverDest,
    s: SessionSnapshot,
    model: DriverViewModel,
    completedFilter: CompletedDisplayFilter,
    onUnassignedSelectionChange: (List<String>) -> Unit,
) {
    val context = LocalContext.current
    val fiscalTestDemo by model.fiscalTestNonFiscalPrints.collectAsStateWithLifecycle()
    val allowMultipleReceipts by model.allowMultipleReceipts.collectAsStateWithLifecycle()
    val canFiscalize = model.collectCanFiscalize()
    val tipMessage by model.tipMessage.collectAsStateWithLifecycle()
    // The effect is keyed on the message, so the toast fires once per change of the value; a null
    // value just ends the effect.
    LaunchedEffect(tipMessage) {
        val msg = tipMessage ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        model.clearTipMessage()
    }
    // Holds the job and action whose dialog is open. It uses plain remember, so it survives
    // recompositions but is lost when the activity is recreated.
    var pending by remember { mutableStateOf<Pair<DeliveryJobUi, PendingJobAction>?>(null) }
    // Only a new view model instance rebuilds the action callback; dialogs go through pending.
    val onAction = remember(model) {
        { job: DeliveryJobUi, action: PendingJobAction ->
            when (action) {
                PendingJobAction.Assign -> model.assignJobToMe(job.id)
                PendingJobAction.Deliver -> model.markDelivered(job.id)
                // A job that already has a receipt asks for a reprint instead of a first print.
                PendingJobAction.Receipt -> model.enqueueFiscalForJob(job, forceReprint = job.hasReceipt)
                // Navigation starts from the value jobForNavigation returns for the job, not from
                // the card's job as it is.
                PendingJobAction.Navigate -> NavigationIntents.startNavigation(context, model.jobForNavigation(job))
                else -> pending = job to action
            }
        }
    }
    val page = Modifier.fillMaxSize().background(RaldavikPageWash)
    when (dest) {
        DriverDest.AddressPins -> AddressPinsPage(model)
        DriverDest.MyShift -> MyShiftPage(model)
        DriverDest.UnassignedJobs -> {
            val jobs = CompletedDisplayFilterLogic.jobsFor(s, DriverListDest.UnassignedJobs, completedFilter)
            // null means nothing is selected yet. The selection is not saveable and resets when
            // this branch leaves composition.
            val selectedState = remember { mutableStateOf<Set<String>?>(null) }
            // Jobs that left the list drop out of the selection.
            val effectiveSelected = selectedState.value.orEmpty().filterTo(LinkedHashSet()) { id -> jobs.any { it.id == id } }
            // The key is the filtered set, compared by content, so the summary is sent again only
            // when the effective selection changes. Example: with {a, b} selected, if b leaves the
            // list the key becomes {a} and only job a is aggregated.
            LaunchedEffect(effectiveSelected) {
                onUnassignedSelectionChange(SelectedJobsCategorySummary.aggregate(jobs.filter { it.id in effectiveSelected }))
            }
            // Leaving the page tells the caller that nothing is selected any more.
            DisposableEffect(Unit) { onDispose { onUnassignedSelectionChange(emptyList()) } }
            // The search text and state filter survive recreation, unlike the selection.
            var query by rememberSaveable { mutableStateOf("") }
            var filter by rememberSaveable { mutableStateOf(HomeDeliveryFilter.All) }
            // The query is trimmed before matching, and a blank query shows every job; a null
            // order label is matched as empty text. Example: " 12 " matches any address containing
            // "12".
            val shown = jobs.filter { job ->
                query.isBlank() || job.address.contains(query.trim(), ignoreCase = true) ||
                    job.orderLabel.orEmpty().contains(query.trim(), ignoreCase = true)
            }
            // Unfinished jobs come first and finished ones second. The filter drops whole
            // sections: Pending keeps only the first, Completed only the second, and All keeps
            // both. A section that is kept but empty stays in the list.
            val sections = listOfNotNull(
                shown.filter { !it.isFinished }.takeIf { filter != HomeDeliveryFilter.Completed },
                shown.filter { it.isFinished }.takeIf { filter != HomeDeliveryFilter.Pending },
            )
            // The list takes the remaining height, so the assign button below it stays on screen
            // instead of scrolling away.
            Column(page) {
                LazyColumn(Modifier.weight(1f), contentPadding = DriverListContentPadding) {
                    // The search field and chips are the first list item, so they scroll away
                    // together with the jobs.
                    item(key = "search") {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            OutlinedTextField(
                                value = query,
                                onValueChange = { query = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Szukaj adresu lub zamówienia") },
                                singleLine = true,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                HomeDeliveryFilter.entries.forEach { f ->
                                    FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text(f.label) })
                                }
                            }
                        }
                    }
                    // This is also true when jobs exist but the search or filter hides all of
                    // them; the empty state then appears under the search field.
                    if (sections.all { it.isEmpty() }) emptyItem(s, dest)
                    // Jobs are keyed by id. isFinished splits them into disjoint sections, so each
                    // id appears once as long as job ids are unique.
                    sections.forEach { section ->
                        items(section, key = { it.id }) { job ->
                            val selected = effectiveSelected.contains(job.id)
                            // Rebuilt when the job or its selection flag changes, so it never
                            // toggles from a stale selected value.
                            val onToggle = remember(job, selected) {
                                {
                                    // Reads the selection at click time, then adds or removes this
                                    // job according to the selected flag captured when the lambda
                                    // was built.
                                    val current = selectedState.value.orEmpty()
                                    selectedState.value = if (selected) current - job.id else current + job.id
                                }
                            }
                            SelectableJobCard(job, selected, onToggle, canFiscalize, s.fiscalBusyOrderIds, onAction, false, fiscalTestDemo, allowMultipleReceipts)
                        }
                    }
                }
                // Assigning resets the selection to null, which empties effectiveSelected and
                // reruns the summary effect above with no jobs.
                if (effectiveSelected.isNotEmpty()) {
                    DriverPrimaryButton(
                        onClick = {
                            model.assignJobsToMe(effectiveSelected.toList())
                            selectedState.value = null
                        },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    ) { Text("Przypisz zaznaczone (${effectiveSelected.size})") }
                }
            }
        }
        // Unrealized jobs have no search, filter chips or selection.
        DriverDest.UnrealizedJobs -> {
            val jobs = CompletedDisplayFilterLogic.jobsFor(s, DriverListDest.UnrealizedJobs, completedFilter)
            LazyColumn(page, contentPadding = DriverListContentPadding) {
                if (jobs.isEmpty()) emptyItem(s, dest)
                items(jobs, key = { it.id }) { UnrealizedJobCard(it) }
            }
        }
        else -> {
            // A destination without a list counterpart falls back to the MyTrips trips.
            val trips = CompletedDisplayFilterLogic.tripsFor(s, dest.listDest ?: DriverListDest.MyTrips, completedFilter)
            // Rows are rebuilt only when the trips or the destination change; assign-trip controls
            // are requested only for unassigned trips.
            val entries = remember(trips, dest) { buildTripListEntries(trips, showAssignTrip = dest == DriverDest.UnassignedTrips) }
            val gpsAccuracy = s.gpsAccuracyM?.toDouble()
            LazyColumn(page, contentPadding = DriverListContentPadding) {
                if (dest == DriverDest.MyTrips) {
                    // Only MyTrips shows the GPS line. Example: an accuracy of 7.8 m gives "GPS
                    // aktywny · ±7 m" because toInt truncates, and 80 m gives "Słaby sygnał GPS ·
                    // ±80 m".
                    item(key = "gps") {
                        val gps = GpsStatus.of(gpsAccuracy)
                        Text(
                            if (gps == GpsStatus.NoFix) gps.label else "${gps.label} · ±${gpsAccuracy?.toInt()} m",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }
                }
                if (entries.isEmpty()) emptyItem(s, dest)
                // Keys and content types come from each entry, so the lazy list reuses rows only
                // for entries of the same kind.
                items(entries, key = { it.key }, contentType = { it.contentType }) { entry ->
                    when (entry) {
                        is TripListEntry.Header -> TripHeaderRow(entry, model)
                        is TripListEntry.Job -> TripJobRow(entry, model, canFiscalize, s.fiscalBusyOrderIds, onAction, fiscalTestDemo, allowMultipleReceipts)
                        is TripListEntry.Footer -> TripFooterRow(entry, model)
                    }
                }
            }
        }
    }
    // Nothing more is composed while no action is waiting for a dialog.
    val (job, action) = pending ?: return
    // Only NotDelivered, Preview and AddTip can reach pending, because onAction handles the other
    // four directly, so the else branch serves AddTip.
    when (action) {
        // visible is always true here, because the dialog is composed only while pending is set;
        // both dismiss and confirm clear pending.
        PendingJobAction.NotDelivered -> NotDeliveredDialog(
            visible = true,
            phone = job.customerPhone,
            onDismiss = { pending = null },
            onConfirm = { reason, sendSms ->
                model.markNotDelivered(job.id, reason, sendSms)
                pending = null
            },
        )
        PendingJobAction.Preview -> OrderPreviewDialog(job, onDismiss = { pending = null })
        else -> AddressTipDialog(
            address = job.address,
            onDismiss = { pending = null },
            onSave = { body ->
                model.createAddressTip(job.address, body, job.customerPhone, job.restaurantId)
                pending = null
            },
        )
    }
}
