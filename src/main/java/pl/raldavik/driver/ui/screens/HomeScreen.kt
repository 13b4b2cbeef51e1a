/*
 * Builds the driver's home screen: a modal drawer wraps a scaffold whose gradient top bar and body
 * follow the chosen destination, and dialogs are drawn over them from state flags. The saveable
 * flags and the destination name are held here and passed by reference to the drawer, top bar and
 * body, so all of them share the same holders. The view model's flows are read as lifecycle-aware
 * state. Two effects react to view model signals by closing settings and switching destination.
 * The filter, logout, fiscal trace and QR scanner dialogs each show only while their own flag or
 * state is set, and the scanner's flows are collected only while it is open.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import pl.raldavik.driver.data.model.CompletedDisplayFilter
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.DriverViewModelLogic
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.components.DriverSurfaceCard
import pl.raldavik.driver.ui.theme.DriverDrawerWidth
import pl.raldavik.driver.ui.theme.RaldavikDark
import pl.raldavik.driver.ui.theme.RaldavikHeroGradient
import pl.raldavik.driver.ui.theme.RaldavikPageWash
import pl.raldavik.driver.ui.theme.RaldavikRed
import pl.raldavik.driver.ui.theme.RaldavikSelectedBg
import pl.raldavik.driver.ui.theme.RaldavikTopBarGradient
import pl.raldavik.driver.util.ConnectionGate
import pl.raldavik.driver.util.ConnectionGateUi

/** Home: drawer of destinations, gradient top bar, the body, and the dialogs its state opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreen(vm: DriverViewModel) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The destination is saved as its enum name and turned back into a DriverDest with valueOf on
    // every recomposition. It starts on MyTrips.
    val destName = rememberSaveable { mutableStateOf(DriverDest.MyTrips.name) }
    val selected = DriverDest.valueOf(destName.value)
    // These three flags survive recreation through rememberSaveable. They open the settings view,
    // the filter dialog and the logout confirmation while true.
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val filterDialog = rememberSaveable { mutableStateOf(false) }
    val logoutConfirm = rememberSaveable { mutableStateOf(false) }
    // Product names of the jobs currently selected on the unassigned list, passed to the body. It
    // is held with plain remember, so unlike the flags above it is lost when the activity is
    // recreated.
    val unassignedSelectionSummary = remember { mutableStateOf(emptyList<String>()) }
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below started. Most of these State objects, not their values, are passed down
    // to the children.
    val session = vm.session.collectAsStateWithLifecycle()
    val networkOnline = vm.networkOnline.collectAsStateWithLifecycle()
    val enableSounds = vm.enableSounds.collectAsStateWithLifecycle()
    val allowMultipleReceipts = vm.allowMultipleReceipts.collectAsStateWithLifecycle()
    val notifyNewDeliveries = vm.notifyNewDeliveries.collectAsStateWithLifecycle()
    val completedFilter = vm.completedFilter.collectAsStateWithLifecycle()
    val softUpdateAvailable = vm.softUpdateAvailable.collectAsStateWithLifecycle()
    val updateManifest = vm.updateManifest.collectAsStateWithLifecycle()
    val focusTripId by vm.focusTripId.collectAsStateWithLifecycle()
    val openUnassignedJobsEpoch by vm.openUnassignedJobsEpoch.collectAsStateWithLifecycle()
    val qrScannerOpen by vm.orderQrScannerOpen.collectAsStateWithLifecycle()
    // Resolved again on every recomposition from the online flag, the session's connection and the
    // whole session. The result decides what the body shows.
    val connectionGate = ConnectionGate.resolve(networkOnline.value, session.value.connection, session.value)
    // All three conditions are needed: settings closed, the unassigned list chosen and at least
    // one product. For example, two selected jobs with products A and B show "A, B" on the bar,
    // but opening settings hides it again.
    val showSelectionSummaryOverlay =
        !showSettings.value && selected == DriverDest.UnassignedJobs && unassignedSelectionSummary.value.isNotEmpty()

    // A trip assigned to me is shown on my trips; a finished trip sends me back to unassigned jobs.
    LaunchedEffect(focusTripId) {
        // The effect is keyed on the id, so it runs each time the id changes and a null id does
        // nothing. The view model is asked to clear the focus only after settings are closed and
        // the destination is switched.
        if (focusTripId == null) return@LaunchedEffect
        showSettings.value = false
        destName.value = DriverDest.MyTrips.name
        vm.clearFocusTrip()
    }
    // Keyed on a counter rather than a flag, so each new value reruns the effect. A bump from 3 to
    // 4 switches to unassigned jobs again even if the driver has since moved elsewhere. Values of
    // zero or less, such as a starting value of zero, are ignored, and the counter is not reset
    // here.
    LaunchedEffect(openUnassignedJobsEpoch) {
        if (openUnassignedJobsEpoch <= 0L) return@LaunchedEffect
        showSettings.value = false
        destName.value = DriverDest.UnassignedJobs.name
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(Modifier.width(DriverDrawerWidth)) {
                // DrawerSheetContent bundles the shared state holders, and its Content is called
                // with that object as receiver. The drawer's selection comes from the same
                // selected value as the body.
                with(
                    DrawerSheetContent(
                        showSettings, scope, drawerState, vm, selected, destName, session,
                        completedFilter, softUpdateAvailable, updateManifest,
                    ),
                ) { Content() }
            }
        },
    ) {
        Scaffold(
            topBar = {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(brush = RaldavikTopBarGradient),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // All bar colours are transparent so the gradient painted by the surrounding
                    // Box shows through. The icons and title are white to stand out on it.
                    TopAppBar(
                        title = {
                            HomeTopBarContent(
                                showSelectionSummaryOverlay = showSelectionSummaryOverlay,
                                selected = selected,
                                showSettings = showSettings,
                                session = session,
                            )
                        },
                        navigationIcon = { DrawerIconButton(scope, drawerState) },
                        actions = {
                            TopAppBarActions(
                                vm = vm,
                                networkOnline = networkOnline,
                                session = session,
                                showSettings = showSettings,
                            )
                        },
                        colors =
                            TopAppBarDefaults.topAppBarColors(
                                containerColor = Color.Transparent,
                                scrolledContainerColor = Color.Transparent,
                                navigationIconContentColor = Color.White,
                                titleContentColor = Color.White,
                                actionIconContentColor = Color.White,
                            ),
                    )
                    // The selected jobs' products take the title's place.
                    if (showSelectionSummaryOverlay) {
                        // Drawn on top of the bar inside the same Box and aligned to its
                        // bottom-left. The side paddings leave room where the navigation icon and
                        // the actions sit, and a long list is cut to two lines with an ellipsis.
                        Text(
                            "Zaznaczone: ${unassignedSelectionSummary.value.joinToString(", ")}",
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.BottomStart).padding(start = 64.dp, end = 112.dp, bottom = 10.dp),
                        )
                    }
                }
            },
        ) { padding ->
            HomeScreenBodyContent(
                padding, connectionGate, vm, selected, session, showSettings, enableSounds,
                allowMultipleReceipts, notifyNewDeliveries, completedFilter, filterDialog, logoutConfirm,
                unassignedSelectionSummary,
            )
        }
    }

    // Picking a filter both saves it in the view model and closes the dialog. Dismissing leaves
    // the filter unchanged.
    if (filterDialog.value) {
        CompletedFilterDialog(
            current = completedFilter.value,
            onSelect = {
                vm.setCompletedFilter(it)
                filterDialog.value = false
            },
            onDismiss = { filterDialog.value = false },
        )
    }
    // Confirming clears the flag before calling logout, so the dialog closes first.
    if (logoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { logoutConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    logoutConfirm.value = false
                    vm.logout()
                }) { Text("Wyloguj") }
            },
            dismissButton = { TextButton(onClick = { logoutConfirm.value = false }) { Text("Anuluj") } },
            title = { Text("Wylogować?") },
            text = { Text("Zakończysz sesję kierowcy na tym telefonie.") },
        )
    }
    // Logs and the wait for dismissal come only with the debug trace.
    session.value.fiscalProgress?.takeIf { it.logs.isNotEmpty() || it.awaitingDismiss }?.let { fp ->
        FiscalDebugTraceDialog(fp, onCancel = { vm.cancelFiscal() }, onDismiss = { vm.dismissFiscalProgress() })
    }
    // Scanner state is collected only inside this branch, so the flash and scanned orders are
    // followed just while the scanner is open.
    if (qrScannerOpen) {
        val flash = vm.qrScanFlash.collectAsStateWithLifecycle()
        val scanned by vm.qrScannedOrders.collectAsStateWithLifecycle()
        // Each new flash restarts this effect and cancels the previous wait. A flash at 0 ms would
        // be cleared at 2500 ms, but a second one at 1000 ms cancels that wait and is cleared at
        // 3500 ms. A null flash stops here.
        LaunchedEffect(flash.value) {
            if (flash.value == null) return@LaunchedEffect
            delay(2500)
            vm.dismissQrScanFlash()
        }
        // Density converts the navigation bar's bottom inset from pixels to dp, and the plain
        // float is passed on. For example, 126 px at density 3 gives 42.
        val density = LocalDensity.current
        // usePlatformDefaultWidth = false lets the scanner content span the full window width
        // instead of the platform dialog width. Dismissing the window closes the scanner through
        // the view model.
        Dialog(
            onDismissRequest = { vm.closeOrderQrScanner() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The fiscal count, trip count and create-trip flag are recomputed from the scanned
            // list on each recomposition. Creating a trip also depends on whether the session
            // already has an unfinished trip.
            OrderQrScanDialogContent(
                vm = vm,
                flash = flash,
                navBarBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp().value },
                displayItems = scanned,
                session = session,
                fiscalCount = DriverViewModelLogic.fiscalOrderIdLabelsFromScanned(scanned).size,
                canCreateTrip = DriverViewModelLogic.canCreateTripFromScanned(scanned, session.value.hasUnfinishedTrip),
                tripCount = DriverViewModelLogic.tripJobIdsFromScanned(scanned).size,
            )
        }
    }
}

/**
 * Drawer entry in the app's colours. An accent entry is semibold and, when not selected, red;
 * other entries are dark, and a null weight keeps the style's default. A selected entry gets the
 * selected background.
 */
@Composable
internal fun DrawerNavRow(label: String, selected: Boolean, onClick: () -> Unit, accent: Boolean = false) {
    NavigationDrawerItem(
        label = { Text(label, fontWeight = if (accent) FontWeight.SemiBold else null) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = RaldavikSelectedBg,
            unselectedTextColor = if (accent) RaldavikRed else RaldavikDark,
        ),
    )
}

/** Off duty: the body waits for the driver to start work. */
@Composable
internal fun InactiveDutyGate(onStart: () -> Unit) {
    // Content is centred vertically with 16 dp gaps. The button only hands the tap to onStart.
    Column(
        Modifier
            .fillMaxSize()
            .background(RaldavikPageWash)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.LocalShipping, contentDescription = null, tint = RaldavikRed)
        Text("Jesteś poza pracą", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text("Wejdź do pracy, aby widzieć kursy i dostawy.", textAlign = TextAlign.Center)
        DriverPrimaryButton(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("Wejdź do pracy") }
    }
}

/** Covers the body while the connection blocks work; the sync icon turns while connecting. */
@Composable
internal fun ConnectionBlockGate(g: ConnectionGateUi, lastSyncEpochMs: Long, onRetry: () -> Unit) {
    // The angle runs from 0 to 360 in 1200 ms at constant speed and then restarts, so one turn
    // takes 1.2 s with no easing at the ends. The State itself is handed to
    // ConnectionBlockGateColumn.
    val spin = rememberInfiniteTransition(label = "gate").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "spin",
    )
    // The gate's own flag picks the hero gradient or the page wash. The card holds the column
    // built from the gate, the last sync time and the retry callback.
    Box(
        Modifier
            .fillMaxSize()
            .background(if (g.useHeroBackground) RaldavikHeroGradient else RaldavikPageWash)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            ConnectionBlockGateColumn(g, lastSyncEpochMs, onRetry, spin).Content()
        }
    }
}

/** Choice of how long finished deliveries stay on the lists. */
@Composable
internal fun CompletedFilterDialog(
    current: CompletedDisplayFilter,
    onSelect: (CompletedDisplayFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button closes the dialog without a change. A choice is made by tapping a row or its
    // radio button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Zamknij") } },
        title = { Text("Zrealizowane dostawy") },
        text = {
            Column {
                // One row is drawn per enum entry, in declaration order. The marked row is the one
                // equal to current, and selecting does not close the dialog here; that is left to
                // onSelect.
                CompletedDisplayFilter.entries.forEach { f ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelect(f) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = f == current, onClick = { onSelect(f) })
                        Text(f.label)
                    }
                }
            }
        },
    )
}
