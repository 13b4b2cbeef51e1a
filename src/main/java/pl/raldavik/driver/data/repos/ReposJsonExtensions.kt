/*
 * Extension helpers that read loosely shaped values out of kotlinx JSON trees, where a value may
 * be a bare primitive or wrapped in an object. Each reader tries a fixed list of keys in order and
 * returns the first non-null result. The id, job-list and timestamp helpers build on
 * asStringOrNull, asLongOrNull and parseEpochMs. No state is shared, and each function depends
 * only on its input.
 */
package pl.raldavik.driver.data.repos

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * For an object it tries "tag", then "contents", then "id", recursing so that nested wrappers
 * unwrap; arrays and null give null.
 */
fun JsonElement?.asStringOrNull(): String? =
    when (this) {
        is JsonPrimitive -> contentOrNull
        is JsonObject -> this["tag"].asStringOrNull() ?: this["contents"].asStringOrNull() ?: this["id"].asStringOrNull()
        else -> null
    }

/**
 * Accepts numbers or numeric strings, so "42" gives 42, while a fractional value such as 4.5 gives
 * null.
 */
fun JsonElement?.asLongOrNull(): Long? =
    when (this) {
        is JsonPrimitive -> longOrNull ?: contentOrNull?.toLongOrNull()
        is JsonObject -> this["id"].asLongOrNull() ?: this["contents"].asLongOrNull() ?: this["staffId"].asLongOrNull()
        else -> null
    }

/**
 * Only exact lowercase "true" or "false" succeed; "TRUE" or "1" give null.
 */
fun JsonElement?.asBoolOrNull(): Boolean? =
    when (this) {
        is JsonPrimitive -> contentOrNull?.toBooleanStrictOrNull()
        else -> null
    }

fun JsonObject.entityId(): String? =
    this["id"].asStringOrNull()
        ?: this["Id"].asStringOrNull()
        ?: this["tripId"].asStringOrNull()
        ?: this["deliveryJobId"].asStringOrNull()

/** Heuristic: driver/staff id fields, then a nested driver object. */
fun JsonObject.resolveAssigneeId(): Long? {
    // A zero id counts as absent, so {"driverId":0,"staffId":7} resolves to 7.
    for (k in listOf("driverId", "staffId")) {
        val v = this[k].asLongOrNull()
        if (v != null && v != 0L) return v
    }
    // Reached only when neither flat key gave a non-zero id; "driver" is used over
    // "assignedDriver" whenever it is an object.
    val nested = (this["driver"] as? JsonObject) ?: (this["assignedDriver"] as? JsonObject)
    if (nested != null) {
        return nested["id"].asLongOrNull()?.takeIf { it != 0L }
            ?: nested["staffId"].asLongOrNull()?.takeIf { it != 0L }
    }
    return null
}

/**
 * Blank or whitespace-only strings become null, as do non-primitive values.
 */
fun JsonObject.stringField(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

fun JsonObject.doubleField(key: String): Double? {
    val el = this[key] as? JsonPrimitive ?: return null
    return el.doubleOrNull ?: el.contentOrNull?.toDoubleOrNull()
}

fun JsonObject.tripRefId(): String? {
    // The first key present is used even if it yields null; later keys are not tried.
    val ref = this["tripRef"] ?: this["tripId"] ?: this["trip"]
    return when (ref) {
        is JsonPrimitive -> ref.contentOrNull
        is JsonObject -> ref["id"].asStringOrNull() ?: ref["contents"].asStringOrNull() ?: ref["tripId"].asStringOrNull()
        else -> null
    }
}

fun JsonObject.jobIdList(): List<String> {
    // "deliveryJobIds" wins when it is an array; elements that yield no id are dropped.
    val arr = (this["deliveryJobIds"] as? JsonArray) ?: (this["jobs"] as? JsonArray) ?: return emptyList()
    return arr.mapNotNull { el ->
        when (el) {
            is JsonPrimitive -> el.contentOrNull
            is JsonObject -> el.entityId() ?: (el["deliveryJob"] as? JsonObject)?.entityId()
            else -> null
        }
    }
}

fun JsonObject.activityEpochMs(): Long {
    for (k in listOf("updatedAt", "finishedAt", "deliveryTime", "createdAt")) {
        parseEpochMs(this[k])?.let { return it }
    }
    // 0 stands for no parsable timestamp under any of the keys.
    return 0L
}

fun parseEpochMs(el: JsonElement?): Long? {
    when (el) {
        is JsonPrimitive -> {
            val l = el.longOrNull ?: el.contentOrNull?.trim()?.toLongOrNull()
            // Values below 10^12 are taken as seconds: 1700000000 becomes 1700000000000 ms, while
            // 1700000000000 is kept as milliseconds.
            if (l != null) return if (l < 1_000_000_000_000L) l * 1000L else l
        }
        is JsonObject -> {
            // A "contents" key is unwrapped first, whatever the tag says.
            el["contents"]?.let { return parseEpochMs(it) }
            val tag = el["tag"].asStringOrNull()
            if (tag != null && tag.equals("DateTime", ignoreCase = true) || tag.equals("Instant", ignoreCase = true)) {
                return parseEpochMs(el["contents"] ?: el["value"])
            }
        }
        else -> {}
    }
    val s =
        when (el) {
            is JsonPrimitive -> el.contentOrNull?.trim()
            else -> null
        }.orEmpty()
    // Non-primitives and empty strings end here with null.
    if (s.isEmpty()) return null
    s.toLongOrNull()?.let { raw ->
        return if (raw < 1_000_000_000_000L) raw * 1000L else raw
    }
    // An ISO-8601 instant ending in "Z" is tried first, then a form with an explicit offset such
    // as "+02:00".
    runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()?.let { return it }
    runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()?.let { return it }
    return null
}
