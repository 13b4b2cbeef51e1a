package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.DriverViewModelLogic
import pl.raldavik.driver.ui.components.DriverOutlinedButton
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.theme.RaldavikDark
import pl.raldavik.driver.ui.theme.RaldavikRed

/**
 * Renders scanned order tickets; the header switches from the scan prompt to the scanned count
 * once the first entry arrives.
 */
@Composable
internal fun OrderQrScanDialogContent(
    navBarBottom: Dp,
    displayItems: List<DriverViewModelLogic.QrScannedOrder>,
    vm: DriverViewModel,
    session: State<SessionSnapshot>,
    fiscalCount: Int,
    canCreateTrip: Boolean,
    tripCount: Int
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .padding(bottom = navBarBottom)
    ) {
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
        if (session.value.hasUnfinishedTrip) {
            Text(
                "Masz aktywny kurs — utworzenie nowego jest zablokowane",
                color = RaldavikRed,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp, bottom = 0.dp)
            )
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) lets the list take whatever height is left after the header and button row,
        // so the buttons stay visible however many orders are scanned.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keys come from each entry's uuid, so the same uuid appearing twice in displayItems
            // would make LazyColumn throw; rows keep their state when the list changes.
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
            // Disabled when fiscalCount is zero, so fiscalizeScannedQrOrders is only reachable
            // with at least one order to fiscalize.
            DriverOutlinedButton(
                onClick = { vm.fiscalizeScannedQrOrders() },
                modifier = Modifier.weight(1f),
                enabled = fiscalCount > 0,
                content = { OrderQrScanButtonLabel(fiscalCount) }
            )
            // canCreateTrip is computed by the caller and is not derived here from
            // hasUnfinishedTrip; the red warning text only explains the block.
            DriverPrimaryButton(
                onClick = { vm.createTripFromScannedQrOrders() },
                modifier = Modifier.weight(1f),
                enabled = canCreateTrip,
                content = { OrderQrScanTripLabel(tripCount) }
            )
        }
        // The list is cleared before the scanner closes, so reopening the dialog always starts
        // with no scanned orders instead of the previous batch.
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
