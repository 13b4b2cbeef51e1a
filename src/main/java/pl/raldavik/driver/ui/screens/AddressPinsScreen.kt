/*
 * Lists cached addresses that lack coordinates, page by page, and lets the user pin each one by
 * typing coordinates, picking a point on a map, or taking the device's last known location.
 * AddressPinsPage reads the misses, busy flag, message and pagination flows from DriverViewModel,
 * starts the first load once, and shows each message as a toast before clearing it. Tapping a card
 * stores it as the selected entry, which opens AddressPinEditDialog. That dialog keeps its own
 * text state for latitude and longitude, parses it on save, and hands the numbers back through
 * onSave. The page closes the dialog only when the view model reports that the save succeeded.
 */
package pl.raldavik.driver.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.location.LocationServices
import pl.raldavik.driver.data.raldavik.GeocodeCacheEntryDto
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverOutlinedButton
import pl.raldavik.driver.ui.components.PizzaSliceLoader
import pl.raldavik.driver.ui.theme.DriverListContentPadding
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikPageWash

@Composable
fun AddressPinsPage(vm: DriverViewModel) {
    val misses by vm.geocodeMisses.collectAsStateWithLifecycle()
    val busy by vm.geocodeBusy.collectAsStateWithLifecycle()
    val message by vm.geocodeMessage.collectAsStateWithLifecycle()
    val pagination by vm.geocodePagination.collectAsStateWithLifecycle()
    // Holds the typed filter text; it reaches the view model only when the search button is
    // pressed, not on every keystroke.
    var query by remember { mutableStateOf("") }
    // The entry whose edit dialog is open; null means no dialog is shown.
    var selected by remember { mutableStateOf<GeocodeCacheEntryDto?>(null) }
    val context = LocalContext.current

    // Keyed on Unit so the initial load runs once when the page enters composition, not on every
    // recomposition; it passes no page or query, so the view model's defaults apply.
    LaunchedEffect(Unit) {
        vm.loadGeocodeMisses()
    }

    // Keyed on message, so each new non-null message produces one toast. Clearing it resets the
    // flow to null, which restarts this effect only for it to return early, and lets an identical
    // message show again later.
    LaunchedEffect(message) {
        val msg = message ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        vm.clearGeocodeMessage()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RaldavikPageWash),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Adresy bez współrzędnych (brakujące lokalizacje). Ustaw pinezkę na mapie lub wpisz ręcznie.",
                color = RaldavikMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Szukaj adresu") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A search always restarts at page 1, so a narrower filter cannot land on a page
                // beyond its new total; it is disabled while busy so loads do not overlap.
                DriverOutlinedButton(
                    onClick = { vm.loadGeocodeMisses(page = 1, q = query) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                ) {
                    Icon(Icons.Outlined.Search, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Szukaj")
                }
                // Paging buttons pass no query, so the view model keeps the last searched filter
                // while the field may hold text not yet searched.
                if (pagination.page > 1) {
                    DriverOutlinedButton(
                        onClick = { vm.loadGeocodeMisses(page = pagination.page - 1) },
                        enabled = !busy,
                    ) { Text("←") }
                }
                // The next arrow shows only while page is below totalPages. For example, on page 3
                // of 3 only the back arrow appears, and with a single page neither arrow appears.
                if (pagination.page < pagination.totalPages) {
                    DriverOutlinedButton(
                        onClick = { vm.loadGeocodeMisses(page = pagination.page + 1) },
                        enabled = !busy,
                    ) { Text("→") }
                }
            }
        }

        // The loader replaces the list only when a load is running and there is nothing to show
        // yet; a reload over existing rows keeps the old rows visible instead of blanking the
        // screen.
        if (busy && misses.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PizzaSliceLoader(size = 56.dp)
            }
        } else {
            LazyColumn(
                contentPadding = DriverListContentPadding,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by id so Compose keeps each row's identity across reloads;
                // LazyColumn requires these keys to be unique within the list.
                items(misses, key = { it.id }) { miss ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = miss },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                miss.addressRaw,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            // The remarks line appears only for non-blank text, so null, empty or
                            // whitespace-only remarks add nothing to the card.
                            if (!miss.customerRemarks.isNullOrBlank()) {
                                Text(
                                    "Uwagi: ${miss.customerRemarks}",
                                    color = RaldavikMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // This placeholder appears only after a finished load returned no rows; its fixed
                // string key keeps it apart from the entry ids.
                if (misses.isEmpty() && !busy) {
                    item(key = "geocode-empty") {
                        Text(
                            "Brak brakujących lokalizacji w cache",
                            modifier = Modifier.padding(16.dp),
                            color = RaldavikMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole page. A failed save (saved =
    // false) keeps it open with the entered coordinates for another try, while dismissing always
    // clears the selection.
    selected?.let { miss ->
        AddressPinEditDialog(
            entry = miss,
            busy = busy,
            onDismiss = { selected = null },
            onSave = { lat, lng ->
                vm.saveManualPin(miss.addressRaw, lat, lng) { saved ->
                    if (saved) selected = null
                }
            },
        )
    }
}

/**
 * Edits one entry's pin and reports parsed coordinates through onSave without saving anything
 * itself; busy comes from the page's shared flag and disables the map, location and save buttons
 * during a save or load.
 */
@Composable
fun AddressPinEditDialog(
    entry: GeocodeCacheEntryDto,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (Double, Double) -> Unit,
) {
    val context = LocalContext.current
    // The fields start from the entry's stored coordinates, or blank when they are null. Keying on
    // entry.id resets them when a different entry is shown, while the same entry keeps its edits
    // across recompositions.
    var lat by remember(entry.id) { mutableStateOf(entry.lat?.toString() ?: "") }
    var lng by remember(entry.id) { mutableStateOf(entry.lng?.toString() ?: "") }
    // locBusy tracks only the last-location request below, separately from the view model's busy
    // flag; neither it nor showMapPicker is keyed on the entry.
    var locBusy by remember { mutableStateOf(false) }
    var showMapPicker by remember { mutableStateOf(false) }

    // The picker opens at whatever the fields currently parse to, falling back to the entry's
    // stored values. For example, "52,23" opens at 52.23, while "abc" falls back to entry.lat,
    // which may itself be null.
    if (showMapPicker) {
        PinMapPickerDialog(
            address = entry.addressRaw,
            initialLat = lat.replace(',', '.').toDoubleOrNull() ?: entry.lat,
            initialLng = lng.replace(',', '.').toDoubleOrNull() ?: entry.lng,
            onPicked = { pickedLat, pickedLng ->
                lat = pickedLat.toString()
                lng = pickedLng.toString()
                showMapPicker = false
            },
            onDismiss = { showMapPicker = false },
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ustaw pinezkę") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(entry.addressRaw, style = MaterialTheme.typography.bodyMedium)
                entry.customerRemarks?.trim()?.takeIf { it.isNotEmpty() }?.let { remark ->
                    Text("Uwagi klienta: $remark", color = RaldavikMuted, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(
                    value = lat,
                    onValueChange = { lat = it },
                    label = { Text("Latitude") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = lng,
                    onValueChange = { lng = it },
                    label = { Text("Longitude") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                DriverOutlinedButton(
                    onClick = { showMapPicker = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) {
                    Icon(Icons.Outlined.Map, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Wskaż na mapie")
                }
                // lastLocation returns the location the fused provider already holds rather than
                // requesting a fresh fix. Both listeners reset locBusy, so the button enables
                // again whether the request succeeds or fails.
                DriverOutlinedButton(
                    onClick = {
                        locBusy = true
                        LocationServices.getFusedLocationProviderClient(context)
                            .lastLocation
                            .addOnSuccessListener { loc ->
                                locBusy = false
                                // The result is null when the provider has no stored location; in
                                // that case the fields keep their current text and only a toast
                                // explains why.
                                if (loc != null) {
                                    lat = loc.latitude.toString()
                                    lng = loc.longitude.toString()
                                } else {
                                    Toast.makeText(context, "Brak ostatniej lokalizacji", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .addOnFailureListener {
                                locBusy = false
                                Toast.makeText(context, "Nie udało się pobrać lokalizacji", Toast.LENGTH_SHORT).show()
                            }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !locBusy && !busy,
                ) {
                    Icon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(if (locBusy) "Pobieranie lokalizacji…" else "Użyj mojej lokalizacji")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val parsedLat = lat.replace(',', '.').toDoubleOrNull()
                    val parsedLng = lng.replace(',', '.').toDoubleOrNull()
                    if (parsedLat == null || parsedLng == null) {
                        // Parsing accepts a comma as the decimal separator, so "52,23" becomes
                        // 52.23. A blank or non-numeric field in either box stops the save here
                        // with this toast, and onSave is not called. Values that parse are passed
                        // on as they are, without being limited to any range.
                        Toast.makeText(context, "Podaj poprawne współrzędne", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    onSave(parsedLat, parsedLng)
                },
                enabled = !busy,
            ) {
                Text("Zapisz pin")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Anuluj") }
        },
    )
}
