/*
 * Renders the driver's shift profile screen from the view model's state: today's shift statistics
 * in four cards, then the monthly points ranking. MyShiftPage collects the StateFlows and asks the
 * view model to load data when the screen first appears. The only other call back into the view
 * model is the refresh button, so data flows one way into the layout. ShiftStatCard and RankingRow
 * only draw what they are given. formatKm and formatOneDecimal turn the Double values from both
 * the shift and ranking data into display text.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.raldavik.driver.data.raldavik.DriverRankingEntryDto
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.PizzaSliceLoader
import pl.raldavik.driver.ui.theme.DriverCardRadius
import pl.raldavik.driver.ui.theme.RaldavikBorder
import pl.raldavik.driver.ui.theme.RaldavikDark
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikRed
import pl.raldavik.driver.ui.theme.RaldavikSurfaceElevated

/**
 * Each collected value recomposes the page when its flow emits. The collection stops while the
 * lifecycle is below STARTED.
 */
@Composable
fun MyShiftPage(vm: DriverViewModel) {
    val myShift by vm.myShift.collectAsStateWithLifecycle()
    val ranking by vm.ranking.collectAsStateWithLifecycle()
    val shiftBusy by vm.shiftBusy.collectAsStateWithLifecycle()
    val shiftMessage by vm.shiftMessage.collectAsStateWithLifecycle()
    val session by vm.session.collectAsStateWithLifecycle()
    // Turned into a string so it can be compared with the staffId of each ranking entry. It is
    // null when the session has no staff id.
    val staffKey = session.staffId?.toString()

    // The Unit key runs this once each time the page enters composition, not on every
    // recomposition. Leaving the screen and coming back loads again.
    LaunchedEffect(Unit) {
        vm.loadMyShiftAndRanking()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    "Profil Kierowcy",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = RaldavikDark,
                )
                // The date line is shown only when the shift exists and its date is not blank. A
                // blank date leaves just the title.
                myShift?.date?.takeIf { it.isNotBlank() }?.let { d ->
                    Text(
                        text = d,
                        color = RaldavikMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // The button is disabled while shiftBusy is true, so a tap cannot start a second load
        // while one is running.
        TextButton(
            onClick = { vm.loadMyShiftAndRanking() },
            enabled = !shiftBusy,
        ) {
            Text("Odśwież dane")
        }

        // The loader shows only on a first load, before any shift exists. On a refresh the
        // previous numbers stay on screen and no spinner is drawn.
        if (shiftBusy && myShift == null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                PizzaSliceLoader(size = 56.dp)
            }
        }

        shiftMessage?.let {
            Text(text = it, color = RaldavikRed, style = MaterialTheme.typography.bodySmall)
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards in each row get weight 1f, so they split the row width evenly. Missing
            // shift data reads as 0 deliveries and "0 km".
            ShiftStatCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.LocalShipping,
                label = "Dostawy",
                value = (myShift?.deliveredCount ?: 0).toString(),
            )
            ShiftStatCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.Route,
                label = "Kilometry",
                value = formatKm(myShift?.distanceKm),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ShiftStatCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.EmojiEvents,
                label = "Dzisiejsze pkt",
                value = formatOneDecimal(myShift?.pointsToday ?: 0.0),
            )
            // Unlike the other cards, a missing average speed shows a dash, not zero. For example,
            // 42.0 reads "42 km/h".
            ShiftStatCard(
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.Speed,
                label = "Śr. >30 km/h",
                value = myShift?.avgSpeedKmh?.let { formatOneDecimal(it) + " km/h" } ?: "—",
            )
        }

        HorizontalDivider(color = RaldavikBorder)

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.EmojiEvents, contentDescription = null, tint = RaldavikRed)
            Text(
                text = "Ranking miesiąca" + (ranking?.yearMonth?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = RaldavikDark,
            )
        }

        // With no ranking loaded yet, this is an empty list, so the code below needs no null
        // checks.
        val entries = ranking?.entries ?: emptyList()
        // While a load is running with no entries, the else branch runs over an empty list and
        // draws nothing, so the "no data" text does not flash during loading.
        if (entries.isEmpty() && !shiftBusy) {
            Text("Brak danych rankingu za ten miesiąc.", color = RaldavikMuted, style = MaterialTheme.typography.bodyMedium)
        } else {
            // The first 20 entries are taken in list order. Each is highlighted when its staffId
            // matches the session.
            val top = entries.take(20)
            top.forEach { row ->
                RankingRow(row, isMe = row.staffId == staffKey)
            }
            // The driver's own entry is appended after an ellipsis when its rank is above 20. For
            // example, with 35 entries and the driver at rank 27, rows 1 to 20 show, then "…",
            // then row 27.
            val meTail = entries.filter { it.staffId == staffKey && it.rank > 20 }
            if (meTail.isNotEmpty()) {
                Text("…", color = RaldavikMuted)
                meTail.forEach { row -> RankingRow(row, isMe = true) }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A single statistic tile. The caller's modifier comes first, so the weight applies before the
 * background and padding.
 */
@Composable
private fun ShiftStatCard(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    label: String,
    value: String,
) {
    Column(
        modifier = modifier
            .background(RaldavikSurfaceElevated, RoundedCornerShape(DriverCardRadius))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, contentDescription = null, tint = RaldavikRed)
        Text(label, style = MaterialTheme.typography.labelSmall, color = RaldavikMuted)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = RaldavikDark)
    }
}

/**
 * One ranking line: rank, name, and a summary of deliveries, distance and hours, with points on
 * the right. isMe switches to a light red tint, a red rank number and a bold name.
 */
@Composable
private fun RankingRow(dto: DriverRankingEntryDto, isMe: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isMe) RaldavikRed.copy(alpha = 0.08f) else RaldavikSurfaceElevated, RoundedCornerShape(DriverCardRadius))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "#${dto.rank}",
            fontWeight = FontWeight.Bold,
            color = if (isMe) RaldavikRed else RaldavikDark,
            modifier = Modifier.padding(end = 4.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(dto.name, fontWeight = if (isMe) FontWeight.Bold else FontWeight.Medium, color = RaldavikDark)
            Text(
                text = "${dto.deliveredCount} dostaw · ${formatKm(dto.distanceKm)} · ${formatOneDecimal(dto.scheduledHours)} h",
                style = MaterialTheme.typography.labelSmall,
                color = RaldavikMuted,
            )
        }
        Text(
            text = "${formatOneDecimal(dto.points)} pkt",
            fontWeight = FontWeight.SemiBold,
            color = RaldavikRed,
        )
    }
}

/**
 * Null distance shows "0 km" rather than a dash. For example, 12.0 gives "12 km" and 12.34 gives
 * "12.3 km".
 */
private fun formatKm(km: Double?): String =
    if (km == null) "0 km" else "${formatOneDecimal(km)} km"

/**
 * A whole number prints with no decimals. Any other value gets one decimal, so 7.0 gives "7" and
 * 7.24 gives "7.2".
 */
private fun formatOneDecimal(v: Double): String {
    // toLong truncates toward zero. Converting it back and comparing with v is the whole-number
    // test.
    val x = v.toLong()
    // String.format uses the default locale, so the decimal separator may be a comma. NaN fails
    // the equality check, so it is passed to the formatter.
    return if (v == x.toDouble()) x.toString() else String.format("%.1f", v)
}
