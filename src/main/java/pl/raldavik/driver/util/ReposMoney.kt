/*
 * Converts amounts found in order JSON into whole grosze as Long, and returns null for missing,
 * null, non-positive or unparseable values. Every public reader goes through parseAmount. It walks
 * objects and arrays down to a fixed depth and passes each primitive to primitiveToGrosze with one
 * of two semantics: PLN, which is multiplied by 100, or grosze, which is kept as is.
 * fromOrderTotalField and resolveOrderTotalGrosze pick the semantics from the field name or key.
 */
package pl.raldavik.driver.util

import kotlin.math.floor
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * PLN/grosze amount detection for order JSON.
 * receiptInfo.total is in grosze; customerTotal/restaurantTotal/value are in PLN.
 */
object ReposMoney {
    /**
     * Only isPlnOrderField reads this set; the parsing functions choose semantics without it.
     */
    private val PLN_ORDER_FIELDS = setOf(
        "restaurantTotal",
        "customerTotal",
        "total",
        "value",
        "unitPrice",
        "subtotal",
        "price",
        "grossPrice",
        "lineTotal",
        "deliveryCost",
        "deliveryFee",
        "deliveryCostForRestaurant",
        "tip",
    )

    /**
     * fromOrderTotalField parses any field name ending in either suffix, such as totalGrosze, as
     * grosze.
     */
    private val GROSZE_FIELD_SUFFIXES = listOf("Grosze", "grosze")

    private enum class AmountSemantics { PLN, GROSZE }

    fun fromGroszeField(el: JsonElement?): Long? =
        parseAmount(el, AmountSemantics.GROSZE)

    fun fromPlnField(el: JsonElement?): Long? =
        parseAmount(el, AmountSemantics.PLN)

    /**
     * A total given as an object first tries its nested receiptInfo.total as grosze. If that
     * fails, the object is parsed as PLN through its amount, contents or value keys, while a bare
     * primitive total is taken as grosze.
     */
    fun fromOrderTotalField(fieldName: String, el: JsonElement?): Long? {
        if (fieldName == "total" && el is JsonObject) {
            fromGroszeField((el["receiptInfo"] as? JsonObject)?.get("total"))?.let { return it }
        }
        return when {
            isGroszeFieldName(fieldName) -> fromGroszeField(el)
            fieldName == "total" && el is JsonPrimitive -> fromGroszeField(el)
            else -> fromPlnField(el)
        }
    }

    fun JsonObject.amountFromPlnKey(key: String): Long? =
        fromPlnField(this[key])

    fun JsonObject.amountFromGroszeKey(key: String): Long? =
        fromGroszeField(this[key])

    /**
     * Rounds to the nearest grosz, so 12.34 becomes 1234; zero and negative input give null.
     */
    fun plnToGrosze(pln: Double): Long? {
        if (pln <= 0.0) return null
        return (pln * 100.0).roundToLong()
    }

    /**
     * Uses a small threshold instead of zero, so a due amount of 0.0001 PLN or less counts as
     * nothing to pay.
     */
    fun paymentDuePlnToGrosze(pln: Double?): Long? {
        if (pln == null || pln <= 0.0001) return null
        return (pln * 100.0).roundToLong()
    }

    fun isPlnOrderField(fieldName: String): Boolean = fieldName in PLN_ORDER_FIELDS

    /**
     * Prefers receiptInfo.total (grosze), then totalGrosze, then the PLN aliases
     * (restaurantTotal, customerTotal, total, value).
     */
    fun resolveOrderTotalGrosze(order: JsonObject): Long? {
        (order["receiptInfo"] as? JsonObject)?.get("total")
            ?.let { fromGroszeField(it) }
            ?.let { return it }

        order.amountFromGroszeKey("totalGrosze")?.let { return it }

        // Here total is read as PLN, unlike fromOrderTotalField, where a primitive total is
        // grosze; the first key that yields a positive amount wins.
        for (key in listOf("restaurantTotal", "customerTotal", "total", "value")) {
            fromPlnField(order[key])?.let { return it }
        }

        return null
    }

    private fun isGroszeFieldName(name: String): Boolean =
        GROSZE_FIELD_SUFFIXES.any { name.endsWith(it) }

    private fun parseAmount(
        el: JsonElement?,
        semantics: AmountSemantics,
        depth: Int = 0,
    ): Long? {
        // Depth is capped at MAX_JSON_DEPTH, so very deeply nested input ends in null rather than
        // deeper recursion.
        if (el == null || el is JsonNull || depth > MAX_JSON_DEPTH) return null

        when (el) {
            is JsonPrimitive -> return primitiveToGrosze(el, semantics)
            is JsonObject -> {
                // Keys amount and value are always read as PLN even when the caller asked for
                // grosze, so {"amount": 12.5} gives 1250; contents keeps the caller's semantics.
                el["amount"]?.let { amount ->
                    parseAmount(amount, AmountSemantics.PLN, depth + 1)?.let { return it }
                }
                el["contents"]?.let { contents ->
                    parseAmount(contents, semantics, depth + 1)?.let { return it }
                }
                el["value"]?.let { value ->
                    parseAmount(value, AmountSemantics.PLN, depth + 1)?.let { return it }
                }
                return null
            }
            is JsonArray -> {
                // The first array element that yields an amount wins, and later elements are
                // ignored.
                for (item in el) {
                    parseAmount(item, semantics, depth + 1)?.let { return it }
                }
                return null
            }
        }
    }

    /**
     * Both semantics return on the first positive parse and yield null for zero, negative or
     * non-numeric content.
     */
    private fun primitiveToGrosze(el: JsonPrimitive, semantics: AmountSemantics): Long? =
        when (semantics) {
            AmountSemantics.GROSZE -> {
                // An integer literal is kept as grosze. A decimal such as 12.5 falls to the double
                // branch and, being under 1000, is scaled to 1250, while 1500.0 stays 1500.
                el.longOrNull?.takeIf { it > 0 }?.let { return it }
                el.doubleOrNull?.takeIf { it > 0 }?.let { value ->
                    // Whole values of 1000 or more are taken as already being grosze
                    if (value >= 1000 && value == floor(value)) {
                        return value.toLong()
                    }
                    return (value * 100.0).roundToLong()
                }
            }
            AmountSemantics.PLN -> {
                el.doubleOrNull?.takeIf { it > 0 }?.let { return plnToGrosze(it) }
                el.longOrNull?.takeIf { it > 0 }?.let { return plnToGrosze(it.toDouble()) }
                el.contentOrNull?.toDoubleOrNull()?.takeIf { it > 0 }?.let { return plnToGrosze(it) }
            }
        }

    private const val MAX_JSON_DEPTH = 24
}
