/*
 * Reads a job's JSON to decide whether a fiscal receipt was printed, what its number is, whether
 * receipt preparation should be retried, and whether the stored receiptInfo is unusable. Every
 * check looks at receiptInfo on the order objects first and then on the job itself. A print counts
 * as successful only when receiptInfo is not marked preparedOnly and its number passes
 * FiscalReceiptNumberValidator.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ReceiptResolver {
    fun hasReceiptPrinted(job: JsonObject): Boolean =
        collectOrderObjects(job).any { hasReceiptOnObject(it) } || hasReceiptOnObject(job)

    /**
     * The first order with a successful print supplies the number, and the job's own receiptInfo
     * is used only when no order has one.
     */
    fun receiptNumber(job: JsonObject): String? {
        for (order in collectOrderObjects(job)) {
            val number = receiptNumberOnObject(order)
            if (number != null) return number
        }
        return receiptNumberOnObject(job)
    }

    /**
     * A retry is needed only when no successful receipt exists anywhere and some non-empty
     * receiptInfo failed.
     */
    fun needsRetryPrepare(job: JsonObject): Boolean {
        if (hasReceiptPrinted(job)) return false
        return collectOrderObjects(job).any { needsReprintOnObject(it) } ||
            needsReprintOnObject(job)
    }

    /** receiptInfo bez udanego wydruku, z niefiskalnym numerem albo bez numeru (i nie tylko przygotowane). */
    fun hasPoisonedReceiptInfo(job: JsonObject): Boolean =
        collectOrderObjects(job).any { isPoisonedReceiptInfoOnObject(it) } ||
            isPoisonedReceiptInfoOnObject(job)

    fun isSuccessfulReceiptInfo(receiptInfo: JsonObject): Boolean =
        isSuccessfulPrint(receiptInfo)

    /**
     * A linked set keeps "order" ahead of the "orders" entries and drops entries equal in content,
     * so the same receiptInfo is not checked twice.
     */
    private fun collectOrderObjects(job: JsonObject): List<JsonObject> {
        val result = linkedSetOf<JsonObject>()
        (job["order"] as? JsonObject)?.let { result.add(it) }
        (job["orders"] as? JsonArray)?.forEach { item ->
            (item as? JsonObject)?.let { result.add(it) }
        }
        return result.toList()
    }

    private fun needsReprintOnObject(obj: JsonObject): Boolean {
        if (hasReceiptOnObject(obj)) return false
        val receiptInfo = obj["receiptInfo"] as? JsonObject ?: return false
        // An empty receiptInfo object is treated as if it were absent.
        if (receiptInfo.keys.isEmpty()) return false
        return !isSuccessfulPrint(receiptInfo)
    }

    private fun isPoisonedReceiptInfoOnObject(obj: JsonObject): Boolean {
        val receiptInfo = obj["receiptInfo"] as? JsonObject ?: return false
        if (receiptInfo.keys.isEmpty()) return false
        if (isSuccessfulPrint(receiptInfo)) return false

        // An invalid number such as "ABC" is poisoned even when the receipt is preparedOnly. A
        // preparedOnly entry with no number is not poisoned, and one that is not prepared and has
        // no number is poisoned.
        val number = stringValue(receiptInfo, "number")
        if (number != null && !FiscalReceiptNumberValidator.isValidFiscal(number)) return true
        if (isPreparedOnly(receiptInfo)) return false
        if (number == null) {
            return true
        }
        return false
    }

    private fun receiptNumberOnObject(obj: JsonObject): String? {
        val receiptInfo = obj["receiptInfo"] as? JsonObject ?: return null
        if (!isSuccessfulPrint(receiptInfo)) return null
        return FiscalReceiptNumberValidator.parseValidFiscal(stringValue(receiptInfo, "number"))
    }

    private fun isSuccessfulPrint(receiptInfo: JsonObject): Boolean {
        if (isPreparedOnly(receiptInfo)) return false
        return FiscalReceiptNumberValidator.isValidFiscal(stringValue(receiptInfo, "number"))
    }

    private fun hasReceiptOnObject(obj: JsonObject): Boolean {
        val receiptInfo = obj["receiptInfo"] as? JsonObject ?: return false
        return isSuccessfulPrint(receiptInfo)
    }

    private fun isPreparedOnly(obj: JsonObject): Boolean {
        // Only a JSON true or the string "true", in any case, counts. Other values, such as false,
        // "yes" or an array, leave the receipt treated as printed.
        val prepared = obj["preparedOnly"] ?: return false
        if (prepared is JsonNull) return false
        return (prepared as? JsonPrimitive)
            ?.contentOrNull
            ?.equals("true", ignoreCase = true) == true
    }

    /**
     * A primitive, including a JSON number such as 123, becomes its trimmed text, and a blank
     * value gives null. For an object, the keys tag, contents and value are tried in that order,
     * recursively.
     */
    private fun stringValue(obj: JsonObject, key: String): String? {
        val element = obj[key] ?: return null
        if (element is JsonNull) return null
        return when (element) {
            is JsonPrimitive -> element.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
            is JsonObject ->
                stringValue(element, "tag")
                    ?: stringValue(element, "contents")
                    ?: stringValue(element, "value")
            else -> null
        }
    }
}
