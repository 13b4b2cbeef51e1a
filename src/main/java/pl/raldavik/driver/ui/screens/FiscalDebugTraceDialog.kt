/*
 * Shows a modal debug dialog for a running fiscal receipt job. It has a step counter with a label,
 * a progress bar while the job runs, a checklist of stages and a log pane that scrolls by itself.
 * Each checklist entry takes its key from FiscalDebugStages, and its mark comes from comparing
 * fiscalStageRank of that key with the rank of progress.stage. Until progress.awaitingDismiss is
 * true, the dialog can't be closed and its only button calls onCancel. After that, the button and
 * any dismiss request call onDismiss.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.raldavik.driver.data.model.FiscalProgress
import pl.raldavik.driver.ui.theme.RaldavikBorder
import pl.raldavik.driver.ui.theme.RaldavikMuted
import pl.raldavik.driver.ui.theme.RaldavikRed

/**
 * Keys here must match the strings fiscalStageRank and progress.stage use. "nip" and "discount"
 * rank 0 like "prepare", so at stage "init" (rank 1) both already show ✓.
 */
private val FiscalDebugStages = listOf(
    FiscalDebugStage("prepare", "1. Prepare RePOS"),
    FiscalDebugStage("init", "2. Otwarcie transakcji (trinit)"),
    FiscalDebugStage("line", "3. Pozycje (trline)"),
    FiscalDebugStage("nip", "4. NIP nabywcy (trnipset)"),
    FiscalDebugStage("discount", "5. Opust (trdiscntbill)"),
    FiscalDebugStage("payment", "6. Płatność (trpayment)"),
    FiscalDebugStage("close", "7. Zamknięcie (trend)"),
    FiscalDebugStage("scnt", "8. Numer paragonu (scnt)"),
    FiscalDebugStage("finalize", "9. Finalize RePOS"),
    FiscalDebugStage("done", "10. Gotowe"),
)

// Position of a stage in the flow; "nip", "discount" and unknown stages fall back to 0,
// "error" and "cancelled" to -1.
private fun fiscalStageRank(stage: String): Int = when (stage) {
    "prepare" -> 0
    "init" -> 1
    "line" -> 2
    "payment" -> 3
    "close" -> 4
    "scnt" -> 5
    "finalize" -> 6
    "done" -> 7
    "error", "cancelled" -> -1
    else -> 0
}

@Composable
fun FiscalDebugTraceDialog(
    progress: FiscalProgress,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    val logScroll = rememberScrollState()
    // Keyed on the number of log lines, so the effect reruns only when that count changes.
    // Scrolling to maxValue keeps the newest line in view in the log pane, which shares logScroll.
    LaunchedEffect(progress.logs.size) {
        if (progress.logs.isNotEmpty()) {
            logScroll.animateScrollTo(logScroll.maxValue)
        }
    }

    // This is -1 for "error" and "cancelled", which turns off the rank-based ✓ and → branches
    // below.
    val currentRank = fiscalStageRank(progress.stage)
    val finished = progress.awaitingDismiss
    // A label prefix also counts as failure, so a failure message shown at a mid-flow stage such
    // as "payment" marks that stage ✗ and turns the header red.
    val failed = progress.stage == "error" || progress.stage == "cancelled" ||
        progress.label.startsWith("Błąd") || progress.label.startsWith("Anulowano")

    // While the job runs, dismiss requests are ignored, so the dialog stays until the job ends or
    // onCancel takes effect.
    AlertDialog(
        onDismissRequest = {
            if (finished) onDismiss()
        },
        confirmButton = {
            if (finished) {
                TextButton(onClick = onDismiss) { Text("Zamknij") }
            } else {
                TextButton(onClick = onCancel) { Text("Anuluj zlecenie") }
            }
        },
        title = {
            Text(
                if (finished) "DEBUG: Fiskalizacja zakończona" else "DEBUG: Fiskalizacja w toku",
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // For example, current 3 and total 10 give "3/10: " followed by the label.
                Text(
                    "${progress.current}/${progress.total}: ${progress.label}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (failed) RaldavikRed else MaterialTheme.colorScheme.onSurface,
                )
                // The bar takes no progress value, so it only shows activity and is hidden once
                // the job is finished.
                if (!finished) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Etapy", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                    for (stage in FiscalDebugStages) {
                        val rank = fiscalStageRank(stage.key)
                        // The first matching branch wins. Finished without failure: every listed
                        // stage ranks at most 7, so all show ✓. Running at "close" (rank 4):
                        // prepare, nip, discount, init, line and payment show ✓, close shows →,
                        // and scnt, finalize and done show ·. With stage "error", no entry matches
                        // and the rank is -1, so every entry shows ·.
                        val mark = when {
                            failed && progress.stage == stage.key -> "✗"
                            finished && !failed && rank <= 7 -> "✓"
                            currentRank >= 0 && rank < currentRank -> "✓"
                            currentRank >= 0 && rank == currentRank -> "→"
                            else -> "·"
                        }
                        // Only → and ✗ are drawn in red; every other mark is muted.
                        Text(
                            "$mark  ${stage.title}",
                            style = MaterialTheme.typography.bodySmall,
                            color = when (mark) {
                                "→", "✗" -> RaldavikRed
                                "✓" -> RaldavikMuted
                                else -> RaldavikMuted
                            },
                        )
                    }
                }

                Text(
                    "Logi (${progress.logs.size})",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
                // The log pane stays between 120 and 220 dp high and scrolls inside that height,
                // using the state the effect above drives.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp, max = 220.dp)
                        .background(RaldavikBorder.copy(alpha = 0.35f))
                        .padding(8.dp)
                        .verticalScroll(logScroll),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A placeholder keeps the empty pane from looking blank before the first log
                    // line arrives.
                    if (progress.logs.isEmpty()) {
                        Text(
                            "Brak wpisów…",
                            style = MaterialTheme.typography.bodySmall,
                            color = RaldavikMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                        )
                    } else {
                        progress.logs.forEach { line ->
                            Text(
                                line,
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        },
    )
}
