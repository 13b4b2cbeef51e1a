/*
 * Shows one delivery job as a modal dialog. The title names the order, and the body lists the
 * address and then the order lines in a scrollable column capped at 420 dp. The close button and
 * any outside dismissal both call onDismiss, so the caller owns visibility and must stop composing
 * the dialog there.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.ui.theme.RaldavikMuted

@Composable
fun OrderPreviewDialog(
    job: DeliveryJobUi,
    onDismiss: () -> Unit,
) {
    // Prefers the detailed product lines and falls back to the summary only when the detail list
    // is empty; if both are empty, the placeholder text below is shown.
    val lines = if (job.productDetailLines.isNotEmpty()) {
        job.productDetailLines
    } else {
        job.productSummaryLines
    }
    val title = buildString {
        append("Zamówienie")
        // A null or blank label leaves the title as plain "Zamówienie", while a label such as
        // "A12" gives "Zamówienie · A12".
        job.orderLabel?.takeIf { it.isNotBlank() }?.let {
            append(" · ")
            append(it)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = { Text(title, fontWeight = FontWeight.SemiBold, maxLines = 2) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The address is limited to three lines, and any longer text is clipped.
                Text(
                    job.address,
                    style = MaterialTheme.typography.bodySmall,
                    color = RaldavikMuted,
                    maxLines = 3,
                )
                if (lines.isEmpty()) {
                    Text(
                        "Brak pozycji w zamówieniu",
                        style = MaterialTheme.typography.bodyMedium,
                        color = RaldavikMuted,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                } else {
                    // Each line becomes its own Text, spaced 6 dp apart by the column's
                    // arrangement.
                    lines.forEach { line ->
                        Text(
                            line,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        },
    )
}
