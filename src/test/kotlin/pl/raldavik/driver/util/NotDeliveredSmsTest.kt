package pl.raldavik.driver.util

import android.Manifest
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.raldavik.driver.stubs.phoneSim

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotDeliveredSmsTest {
    @Test
    fun reasonSmsGoesOutOncePerOrderToANormalisedNumber() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val sim = phoneSim(app)
        // fromId trims spaces before matching the id.
        val reason = NotDeliveredReason.fromId(" no_answer ")!!
        assertEquals(NotDeliveredReason.NO_ANSWER, reason)
        assertEquals("Customer", reason.guilty)
        assertFalse(reason.smsBody.contains("się się"))
        // The key is built from the order id and job id; the same key blocks a second message.
        val key = SmsSender.resolveOrderSmsKey(77L, "job-1")!!

        assertEquals(SmsSendResult.Sent, SmsSender.sendNotDeliveredSms(app, "0048 600 123 456", reason.smsBody, key))
        // The body is longer than one SMS (70 characters with Polish letters), so it goes out in parts.
        val sent = shadowOf(sim).lastSentMultipartTextMessageParams
        assertEquals("+48600123456", sent.destinationAddress)
        assertEquals(2, sent.parts.size)
        assertEquals(reason.smsBody, sent.parts.joinToString(""))
        // The repeat uses another spelling of the same number with the same key and is refused as
        // already sent.
        assertEquals(SmsSendResult.AlreadySent, SmsSender.sendNotDeliveredSms(app, "600123456", reason.smsBody, key))

        assertEquals("+48600123456", SmsSender.normalizePhoneForSms("600 123 456"))
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        // A new key, so the denied permission, not the per-order check, decides the result.
        assertEquals(SmsSendResult.PermissionDenied, SmsSender.sendNotDeliveredSms(app, "600123456", reason.smsBody, "order:78"))
    }
}
