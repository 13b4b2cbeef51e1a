/*
 * Turns a job's delivery timestamps into urgency levels and short Polish UI labels, measured
 * against a caller-supplied time or the current time in milliseconds. urgency picks Late or Soon.
 * addressTimeLabel chooses between the delivered clock, the exact delivery clock or a
 * remaining-time label, and returns null while urgency is Late or Soon, the cases that badgeLabel
 * covers.
 */
package pl.raldavik.driver.util

import pl.raldavik.driver.data.model.DeliveryJobUi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object DeliveryTimeLabels {
    /**
     * One shared formatter, using the default locale and time zone, serves every clock label.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun urgency(job: DeliveryJobUi, nowMs: Long = System.currentTimeMillis()): DeliveryUrgency {
        if (job.isFinished) return DeliveryUrgency.None
        job.deliveryTimeEpochMs?.let { target ->
            val remaining = target - nowMs
            return when {
                remaining < 0L -> DeliveryUrgency.Late
                // Soon spans zero to five minutes inclusive, so 300000 ms left is Soon and 300001
                // ms is None. A job with no target time is never urgent.
                remaining <= 5L * 60_000L -> DeliveryUrgency.Soon
                else -> DeliveryUrgency.None
            }
        }
        return DeliveryUrgency.None
    }

    fun clock(epochMs: Long?): String? =
        epochMs?.takeIf { it > 0L }?.let { timeFmt.format(Date(it)) }

    /** Pozostały czas do godziny dostawy (np. 58 min, 2h 14min). */
    fun remainingMinutesLabel(deliveryTimeEpochMs: Long?, nowMs: Long = System.currentTimeMillis()): String? {
        val target = deliveryTimeEpochMs ?: return null
        if (target <= 0L) return null
        val remainingMs = target - nowMs
        if (remainingMs >= 0L) {
            // Rounds up to whole minutes, so 61 s left gives 2 min, and anything under a minute
            // shows as 1 min.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(
                (remainingMs + TimeUnit.MINUTES.toMillis(1) - 1).coerceAtLeast(0L)
            ).coerceAtLeast(1L)
            return formatDurationMinutes(minutes)
        }
        // Lateness rounds down instead, so 90 s late reads as 1 min.
        val lateMinutes = TimeUnit.MILLISECONDS.toMinutes(abs(remainingMs)).coerceAtLeast(1L)
        return "Spóźnione · ${formatDurationMinutes(lateMinutes)}"
    }

    private fun formatDurationMinutes(totalMinutes: Long): String =
        when {
            // Exactly 60 stays "60 min", 134 becomes "2h 14min" and 120 becomes "2h".
            totalMinutes <= 60L -> "$totalMinutes min"
            else -> {
                val hours = totalMinutes / 60L
                val minutes = totalMinutes % 60L
                if (minutes == 0L) "${hours}h" else "${hours}h ${minutes}min"
            }
        }

    fun badgeLabel(urgency: DeliveryUrgency, deliveryTimeEpochMs: Long?, nowMs: Long = System.currentTimeMillis()): String? {
        val target = deliveryTimeEpochMs ?: return null
        val remainingMs = target - nowMs
        // Unlike remainingMinutesLabel, this rounds down, so under a minute gives 0 and the label
        // without a number.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(abs(remainingMs)).coerceAtLeast(0L)
        return when (urgency) {
            DeliveryUrgency.Late -> if (minutes <= 0L) "Spóźnione" else "Spóźnione · ${minutes}m"
            DeliveryUrgency.Soon -> if (minutes <= 0L) "Za ≤5 min" else "Za ${minutes}m"
            DeliveryUrgency.None -> null
        }
    }

    fun deliveryLine(epochMs: Long?): String? =
        clock(epochMs)?.let { "Dostawa: $it" }

    /** Etykieta czasu przy adresie. */
    fun addressTimeLabel(job: DeliveryJobUi, nowMs: Long = System.currentTimeMillis()): String? {
        if (job.isDelivered) {
            // Falls back to the last positive activity time when no delivered time is recorded.
            return clock(job.deliveredAtEpochMs ?: job.activityEpochMs?.takeIf { it > 0L })
        }
        if (job.deliveryAtExactTime) {
            return clock(job.deliveryTimeEpochMs)
        }
        if (urgency(job, nowMs) != DeliveryUrgency.None) return null
        return remainingMinutesLabel(job.deliveryTimeEpochMs, nowMs)
    }

    /** Czy pokazać dokładną godzinę dostawy (HH:mm). */
    fun showsExactDeliveryClock(job: DeliveryJobUi): Boolean =
        !job.isDelivered && job.deliveryAtExactTime && job.deliveryTimeEpochMs != null

    fun tripDurationRange(startedAtEpochMs: Long?, finishedAtEpochMs: Long?): String? {
        val start = clock(startedAtEpochMs) ?: return null
        val end = clock(finishedAtEpochMs) ?: return null
        return "$start-$end"
    }
}
