/*
 * Checks urgency bands and the minute labels built from a job's delivery time against a fixed now.
 */
package pl.raldavik.driver.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.util.DeliveryTimeLabels.remainingMinutesLabel
import pl.raldavik.driver.util.DeliveryTimeLabels.urgency

class DeliveryTimeLabelsTest {
    private val now = 1_700_000_000_000L
    private val min = 60_000L

    private fun job(target: Long?, finished: Boolean = false) =
        DeliveryJobUi("j", "InDelivery", "Prosta 1", null, tripId = null, paymentHint = null, isFinished = finished, deliveryTimeEpochMs = target)

    @Test
    fun urgencyAndTimeLabels() {
        // Late starts 1 ms past the target; Soon reaches exactly 5 minutes ahead; finished jobs
        // and jobs without a target get None.
        assertEquals(DeliveryUrgency.Late, urgency(job(now - 1), now))
        assertEquals(DeliveryUrgency.Soon, urgency(job(now + 5 * min), now))
        assertEquals(DeliveryUrgency.None, urgency(job(now + 5 * min + 1), now))
        assertEquals(DeliveryUrgency.None, urgency(job(now - 1, finished = true), now))
        assertEquals(DeliveryUrgency.None, urgency(job(null), now))

        // 61 s ahead shows 2 min, so a part minute rounds up; 134 minutes splits into hours and
        // minutes.
        assertEquals("2 min", remainingMinutesLabel(now + 61_000, now))
        assertEquals("2h 14min", remainingMinutesLabel(now + 134 * min, now))
        // On the late side 5 min 10 ms shows 5, so the extra part isn't counted up.
        assertEquals("Spóźnione · 5 min", remainingMinutesLabel(now - 5 * min - 10, now))
        assertEquals("Spóźnione · 5m", DeliveryTimeLabels.badgeLabel(DeliveryUrgency.Late, now - 5 * min, now))
        assertEquals("Za 3m", DeliveryTimeLabels.badgeLabel(DeliveryUrgency.Soon, now + 3 * min, now))
        // One minute ahead gets no address label; 58 minutes ahead gets one.
        assertNull(DeliveryTimeLabels.addressTimeLabel(job(now + min), now))
        assertEquals("58 min", DeliveryTimeLabels.addressTimeLabel(job(now + 58 * min), now))
    }
}
