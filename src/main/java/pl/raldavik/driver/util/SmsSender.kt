/*
 * Sends an SMS at most once per order key, for two separate purposes (en route and not delivered),
 * each remembered in its own private preferences file. Callers build a key with resolveOrderSmsKey
 * and may query the matching was...Sent check. Both send methods route through sendSmsInternal,
 * which validates input, normalizes the number, picks an SmsManager and records the key after the
 * send call returns. openSmsIntent only hands the text to a messaging app and records nothing.
 */
package pl.raldavik.driver.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

object SmsSender {
    private const val PREFS_NAME = "raldavik_driver_en_route_sms"
    private const val KEY_SENT_ORDER_KEYS = "sent_order_keys"
    private const val PREFS_NOT_DELIVERED = "raldavik_driver_not_delivered_sms"
    private const val KEY_NOT_DELIVERED_SENT = "sent_order_keys"

    /**
     * A fiscal order id wins over the job id, so 42 gives "order:42". Otherwise a job id of " abc
     * " gives "job:abc", and null is returned when neither is usable. The prefixes keep an order
     * id and a job id with the same text from sharing one sent mark.
     */
    fun resolveOrderSmsKey(fiscalOrderId: Long?, jobId: String): String? =
        fiscalOrderId?.let { "order:$it" }
            ?: jobId.trim().takeIf { it.isNotEmpty() }?.let { "job:$it" }

    /**
     * Returns a plus-prefixed number or null. With a leading plus, non-digits are dropped and at
     * least nine digits must remain. Without one, nine digits get +48, so "600 700 800" becomes
     * "+48600700800". Eleven digits starting with 48 just get a plus, a 00 prefix is replaced, so
     * "0048600700800" becomes "+48600700800", and any other ten or more digits get a plus as they
     * are.
     */
    fun normalizePhoneForSms(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("+")) {
            val digits = trimmed.drop(1).filter { it.isDigit() }
            return if (digits.length >= 9) "+$digits" else null
        }
        val digits = trimmed.filter { it.isDigit() }
        return when {
            digits.length == 9 -> "+48$digits"
            digits.length == 11 && digits.startsWith("48") -> "+$digits"
            digits.length >= 11 && digits.startsWith("00") -> "+${digits.drop(2)}"
            digits.length >= 10 -> "+$digits"
            else -> null
        }
    }

    fun hasSendSmsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Keys are trimmed the same way sendSmsInternal trims before storing, so padded keys still
     * match. A blank key never counts as sent.
     */
    fun wasEnRouteSmsSent(context: Context, orderKey: String): Boolean {
        val key = orderKey.trim()
        if (key.isEmpty()) return false
        return sentOrderKeys(context).contains(key)
    }

    fun wasNotDeliveredSmsSent(context: Context, orderKey: String): Boolean {
        val key = orderKey.trim()
        if (key.isEmpty()) return false
        return notDeliveredSentKeys(context).contains(key)
    }

    fun sendNotDeliveredSms(
        context: Context,
        phone: String,
        body: String,
        orderKey: String,
    ): SmsSendResult =
        sendSmsInternal(
            context,
            phone,
            body,
            orderKey,
            PREFS_NOT_DELIVERED,
            KEY_NOT_DELIVERED_SENT,
            this::wasNotDeliveredSmsSent,
        )

    fun sendEnRouteSms(
        context: Context,
        phone: String,
        body: String,
        orderKey: String,
    ): SmsSendResult =
        sendSmsInternal(
            context,
            phone,
            body,
            orderKey,
            PREFS_NAME,
            KEY_SENT_ORDER_KEYS,
            this::wasEnRouteSmsSent,
        )

    // Sends at most once per order key; the key is stored in the given preferences after a successful send.
    private fun sendSmsInternal(
        context: Context,
        phone: String,
        body: String,
        orderKey: String,
        prefsName: String,
        keyName: String,
        alreadySentCheck: (Context, String) -> Boolean,
    ): SmsSendResult {
        // Checks run in this order, so a key already marked returns AlreadySent even when
        // permission is now missing or the number is invalid.
        val key = orderKey.trim()
        if (key.isEmpty()) {
            return SmsSendResult.Failed("Brak identyfikatora zamówienia")
        }
        if (alreadySentCheck(context, key)) {
            return SmsSendResult.AlreadySent
        }
        if (!hasSendSmsPermission(context)) {
            return SmsSendResult.PermissionDenied
        }
        val destination = normalizePhoneForSms(phone)
            ?: return SmsSendResult.Failed("Nieprawidłowy numer telefonu")
        if (body.isBlank()) {
            return SmsSendResult.Failed("Pusta treść SMS")
        }
        return try {
            val smsManager = resolveSmsManager(context)
            // No sent or delivery intents are passed, so success here only means the call returned
            // without throwing. A body longer than one SMS goes out in parts.
            val parts = smsManager.divideMessage(body)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(destination, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(destination, null, body, null, null)
            }
            // Marking comes only after the send call returns, so a thrown exception leaves the key
            // unmarked and a later call can try again.
            markSmsSent(context, prefsName, keyName, key)
            SmsSendResult.Sent
        } catch (security: SecurityException) {
            SmsSendResult.PermissionDenied
        } catch (e: Exception) {
            SmsSendResult.Failed(e.message ?: "Błąd wysyłki SMS")
        }
    }

    /**
     * Prefills the number and text in a messaging app instead of sending. The body goes into both
     * extras, and a failure to start an activity is ignored.
     */
    fun openSmsIntent(context: Context, phone: String, body: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(phone)}"))
        intent.putExtra("sms_body", body)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        runCatching { context.startActivity(intent) }
    }

    private fun markEnRouteSmsSent(context: Context, orderKey: String) {
        markSmsSent(context, PREFS_NAME, KEY_SENT_ORDER_KEYS, orderKey)
    }

    private fun markSmsSent(context: Context, prefsName: String, keyName: String, orderKey: String) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // The stored set is copied before adding, since the instance returned by preferences must
        // not be changed in place. apply writes the result asynchronously.
        val keys = prefs.getStringSet(keyName, emptySet()).orEmpty().toMutableSet()
        keys.add(orderKey)
        prefs.edit().putStringSet(keyName, keys).apply()
    }

    private fun notDeliveredSentKeys(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NOT_DELIVERED, Context.MODE_PRIVATE)
            .getStringSet(KEY_NOT_DELIVERED_SENT, emptySet())
            .orEmpty()

    private fun sentOrderKeys(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_SENT_ORDER_KEYS, emptySet())
            .orEmpty()

    /**
     * Uses the default SMS subscription when one exists, otherwise the device default. From API 31
     * the manager comes from the system service, and the static factories are used when that
     * service is null.
     */
    private fun resolveSmsManager(context: Context): SmsManager {
        val subscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = context.getSystemService(SmsManager::class.java)
            when {
                subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID ->
                    base?.createForSubscriptionId(subscriptionId)
                        ?: SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                base != null -> base
                else -> SmsManager.getDefault()
            }
        } else if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        } else {
            SmsManager.getDefault()
        }
    }
}
