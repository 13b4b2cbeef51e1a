/*
 * Builds a full-screen screen for scanning order tickets by QR: a header row with a close icon, a
 * live camera area whose decoded codes go to vm.onOrderQrScanned, and a white card listing the
 * scanned orders with action buttons. OrderQrScanDialogContent lays out the header and camera area
 * and passes the list, counts and flags straight to OrderQrScanDialogBody. The body draws one
 * ScannedOrderItem per entry and wires each button to a view model call. The flash and session
 * State objects are read during composition, so a change to either redraws the screen.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.DriverViewModelLogic
import pl.raldavik.driver.ui.DriverViewModelLogic.QrScanItemStatus
import pl.raldavik.driver.ui.components.DriverOutlinedButton
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.theme.DriverCardRadius
import pl.raldavik.driver.ui.theme.RaldavikBackground
import pl.raldavik.driver.ui.theme.RaldavikDark
import pl.raldavik.driver.ui.theme.RaldavikError
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikRed
import pl.raldavik.driver.ui.theme.RaldavikSuccess
import pl.raldavik.driver.ui.theme.RaldavikWarning

/**
 * The caller computes the list, counts and flags; this composable only arranges them and never
 * filters or changes them.
 */
@Composable
internal fun OrderQrScanDialogContent(
    vm: DriverViewModel,
    flash: State<String?>,
    navBarBottom: Float,
    displayItems: List<DriverViewModelLogic.QrScannedOrder>,
    session: State<SessionSnapshot>,
    fiscalCount: Int,
    canCreateTrip: Boolean,
    tripCount: Int,
) {
    // Reading flash.value here subscribes this composable to the State, so a new or cleared
    // message triggers recomposition.
    val flashMsg = flash.value
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Skanuj bilety QR",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.weight(1f),
            )
            // The close icon calls only closeOrderQrScanner, while the text button at the bottom
            // also clears the scanned list first.
            IconButton(onClick = { vm.closeOrderQrScanner() }) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Zamknij",
                    tint = Color.White,
                )
            }
        }
        // Weights 1.2f here and 1f on the card split the height left under the header, e.g.
        // 1.2/2.2 ≈ 55% for the camera and 1/2.2 ≈ 45% for the list card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1.2f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Every decoded raw string goes to the view model unchanged, and the status of each
            // lookup shows up later in the list.
            QrCameraPreview(
                onQrScanned = { raw -> vm.onOrderQrScanned(raw) },
                modifier = Modifier.fillMaxSize(),
            )
            // Viewfinder frame over the camera preview
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(220.dp)
                    .border(2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(16.dp)),
            )
            // A null message hides the overlay. It is declared after the preview and frame, so the
            // Box draws it on top of them, at the bottom centre.
            if (flashMsg != null) {
                // Padding before the background gives a 16dp outer margin, and the padding after
                // it makes 12dp by 8dp of space inside the dark pill.
                Text(
                    flashMsg,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The top corners use DriverCardRadius, so the card reads as a sheet rising over the
        // camera area.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(topStart = DriverCardRadius, topEnd = DriverCardRadius),
            color = Color.White,
        ) {
            // The card forwards every list and trip value unchanged; navBarBottom arrives as dp.
            OrderQrScanDialogBody(
                navBarBottom = navBarBottom.dp,
                displayItems = displayItems,
                vm = vm,
                session = session,
                fiscalCount = fiscalCount,
                canCreateTrip = canCreateTrip,
                tripCount = tripCount,
            )
        }
    }
}

/**
 * Takes navBarBottom already in Dp, so the caller does the Float-to-dp conversion.
 */
@Composable
internal fun OrderQrScanDialogBody(
    navBarBottom: Dp,
    displayItems: List<DriverViewModelLogic.QrScannedOrder>,
    vm: DriverViewModel,
    session: State<SessionSnapshot>,
    fiscalCount: Int,
    canCreateTrip: Boolean,
    tripCount: Int
) {
    // The second padding adds the navigation bar inset below the 16dp, e.g. 16dp + 24dp = 40dp of
    // bottom space.
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .padding(bottom = navBarBottom)
    ) {
        // An empty list shows the scanning hint; otherwise the count is shown, e.g. three entries
        // give "Zeskanowane (3)".
        Text(
            if (displayItems.isEmpty()) {
                "Zeskanuj bilety zamówień (możesz kilka z rzędu)"
            } else {
                "Zeskanowane (${displayItems.size})"
            },
            color = RaldavikDark,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        // This warning only explains a blocked trip; the button's enabled state comes from
        // canCreateTrip, not from this check.
        if (session.value.hasUnfinishedTrip) {
            Text(
                "Masz aktywny kurs — utworzenie nowego jest zablokowane",
                color = RaldavikRed,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp, bottom = 0.dp)
            )
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the list all the height left between the header text and the buttons,
        // so a long list scrolls instead of pushing the buttons off screen.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keys must be unique in a LazyColumn, and Compose throws on a repeated key, so two
            // entries with the same uuid would fail here.
            items(displayItems, key = { it.uuid }) { entry ->
                ScannedOrderItem(entry)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Enabled only when fiscalCount is above zero, so a count of zero or less disables it.
            DriverOutlinedButton(
                onClick = { vm.fiscalizeScannedQrOrders() },
                modifier = Modifier.weight(1f),
                enabled = fiscalCount > 0,
                content = fiscalCountLabel(fiscalCount)
            )
            DriverPrimaryButton(
                onClick = { vm.createTripFromScannedQrOrders() },
                modifier = Modifier.weight(1f),
                enabled = canCreateTrip,
                content = tripCountLabel(tripCount)
            )
        }
        // Clears the list and then closes the scanner, in that order, in one click.
        TextButton(
            onClick = {
                vm.clearQrScannedOrders()
                vm.closeOrderQrScanner()
            },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            OrderQrScanCloseLabel()
        }
    }
}

/** One scanned ticket: its order label and address, and how the lookup ended. */
@Composable
private fun ScannedOrderItem(entry: DriverViewModelLogic.QrScannedOrder) {
    // As an expression, this when must cover every QrScanItemStatus, so adding a status fails to
    // compile until it gets a text and colour here.
    val (statusText, statusColor) = when (entry.status) {
        QrScanItemStatus.Resolving -> "Szukam zamówienia…" to RaldavikMuted
        QrScanItemStatus.Ready -> "Do kursu" to RaldavikSuccess
        // InSession and NoJob fall back only when errorMessage is null, so an empty string is
        // shown as-is. Error also replaces a blank message with "Błąd".
        QrScanItemStatus.InSession -> (entry.errorMessage ?: "Już przypisane") to RaldavikWarning
        QrScanItemStatus.NoJob -> (entry.errorMessage ?: "Brak dostawy") to RaldavikWarning
        QrScanItemStatus.Error -> (entry.errorMessage?.takeIf { it.isNotBlank() } ?: "Błąd") to RaldavikError
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(RaldavikBackground, RoundedCornerShape(DriverCardRadius))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(entry.displayLabel, color = RaldavikDark, fontWeight = FontWeight.SemiBold)
            // A null address leaves out the second line, and a long address is cut to one line
            // with an ellipsis.
            entry.address?.let {
                Text(it, color = RaldavikMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The status text sits outside the weighted column, so it keeps its full width and the
        // label and address column shrinks instead.
        Text(statusText, color = statusColor, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Holds the text of the clear-and-close button used at the bottom of the body.
 */
@Composable
private fun OrderQrScanCloseLabel() {
    Text("Wyczyść listę i zamknij")
}
