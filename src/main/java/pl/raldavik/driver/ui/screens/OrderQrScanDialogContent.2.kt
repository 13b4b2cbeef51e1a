package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.DriverViewModelLogic
import pl.raldavik.driver.ui.theme.driverCardRadius

/**
 * Full-screen QR scanner: the camera takes the upper part and the order list the lower part, split
 * by weights 1.2 to 1, so the camera gets about 55% of the height left after the header row.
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
    // Read once per composition so the overlay sees a single value; a null value hides the flash
    // message entirely.
    val flashMsg = flash.value
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // statusBarsPadding keeps the title and close button clear of the status bar, since the
        // column fills the whole screen.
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
            // Closing goes through the view model rather than a local flag, so the dialog's
            // visibility lives in one place.
            IconButton(onClick = { vm.closeOrderQrScanner() }) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Zamknij",
                    tint = Color.White,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1.2f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each decoded QR payload is passed raw to the view model; parsing and duplicate
            // handling happen there, not here.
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
            // Drawn after the preview and viewfinder so it stacks on top of the camera image.
            if (flashMsg != null) {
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
        // White sheet with rounded top corners; weight 1f pairs with the camera's 1.2f.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(topStart = driverCardRadius, topEnd = driverCardRadius),
            color = Color.White,
        ) {
            // The card forwards every list and trip value unchanged.
            OrderQrScanDialogBody(
                navBarBottom = navBarBottom,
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
