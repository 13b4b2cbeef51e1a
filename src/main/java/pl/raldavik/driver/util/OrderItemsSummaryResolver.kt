/*
 * Reads an order's line items out of a job JSON object (or a separately fetched live order), drops
 * deleted and delivery-fee lines, and sums quantities into display lines such as "name x2". Every
 * public path first calls findItemsForJob to pick one items array, then flattens it through
 * ReposOrderItems. resolveGrouped rolls items up under product-part category labels, splitting
 * quantity across parts and replacing pizza lines with size labels. resolveDetailGrouped keeps
 * item names but orders them by each item's first category. The object holds no mutable state;
 * helpers only read the JSON.
 */
package pl.raldavik.driver.util

import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Resolves order line items and builds merged job summaries (category rollups, pizza size).
 */
object OrderItemsSummaryResolver {

    /**
     * formatLine with quantity 2.0 gives "Cola x2" and with 1.5 gives "Cola x1,5".
     */
    data class GroupedProduct(val name: String, val quantity: Double) {
        fun formatLine(): String = "$name x${formatQuantity(quantity)}"
    }

    private enum class PizzaSize {
        SMALL,
        LARGE,
        UNKNOWN,
    }

    /**
     * Both patterns run on folded text; "50cm" and "50 cm" match, while "150 cm" does not, because
     * there is no word boundary between "1" and "5".
     */
    private val LARGE_CM_REGEX = Regex("\\b50\\s*cm\\b")
    private val SMALL_CM_REGEX = Regex("\\b30\\s*cm\\b")

    fun resolveLines(
        job: JsonObject,
        liveOrder: JsonObject? = null,
    ): List<String> = resolveGrouped(job, liveOrder).map { it.formatLine() }

    /**
     * Returns null instead of an empty string when no line survives filtering.
     */
    fun joinedSummary(
        job: JsonObject,
        liveOrder: JsonObject? = null,
        separator: String = " · ",
    ): String? {
        val lines = resolveLines(job, liveOrder)
        if (lines.isEmpty()) return null
        return lines.joinToString(separator)
    }

    fun extractItemsArray(
        job: JsonObject,
        liveOrder: JsonObject? = null,
    ): JsonArray? = findItemsForJob(job, liveOrder)

    /** Lines without pizza size. */
    fun resolveDetailLines(
        job: JsonObject,
        liveOrder: JsonObject? = null,
    ): List<String> = resolveDetailGrouped(job, liveOrder).map { it.formatLine() }

    fun resolveGrouped(
        job: JsonObject,
        liveOrder: JsonObject? = null,
    ): List<GroupedProduct> {
        val items = extractItemsArray(job, liveOrder) ?: return emptyList()
        val flat = ReposOrderItems.flattenItemElements(items)
        // Insertion order keeps labels in first-seen order, and a label produced by several items
        // collects one summed quantity.
        val byProduct = LinkedHashMap<String, Double>()

        for (element in flat) {
            val item = element as? JsonObject ?: continue
            if (ReposOrderItems.isDeleted(item)) continue
            if (isDeliveryFeeItem(item)) continue

            val shares = lineShares(item)
            if (shares.isEmpty()) continue

            for ((label, qty) in shares) {
                if (qty <= 0.0) continue
                val previous = byProduct[label] ?: 0.0
                byProduct[label] = previous + qty
            }
        }

        return byProduct.map { (name, qty) -> GroupedProduct(name, qty) }
    }

    fun resolveDetailGrouped(
        job: JsonObject,
        liveOrder: JsonObject? = null,
    ): List<GroupedProduct> {
        val items = extractItemsArray(job, liveOrder) ?: return emptyList()
        val flat = ReposOrderItems.flattenItemElements(items)
        // Categories keep first-seen order, and products within each category do too, so output
        // lists all products of one category before the next even when items interleave; items
        // with no category share the "" key.
        val byCategory = LinkedHashMap<String, LinkedHashMap<String, Double>>()

        for (element in flat) {
            val item = element as? JsonObject ?: continue
            if (ReposOrderItems.isDeleted(item)) continue
            if (isDeliveryFeeItem(item)) continue

            // Lines without any usable name are dropped here, whereas resolveGrouped may still
            // label them by category.
            val name = itemName(item)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val qty = itemQuantity(item)
            if (qty <= 0.0) continue

            val category = primaryCategory(item).orEmpty()
            val byProduct = byCategory.getOrPut(category) { LinkedHashMap() }
            byProduct[name] = (byProduct[name] ?: 0.0) + qty
        }

        val lines = mutableListOf<GroupedProduct>()
        byCategory.forEach { (_, products) ->
            products.forEach { (name, qty) ->
                lines.add(GroupedProduct(name, qty))
            }
        }
        return lines
    }

    private fun primaryCategory(item: JsonObject): String? =
        extractProductParts(item).mapNotNull { partCategory(it) }.firstOrNull()

    /** Returns list of (summaryLabel, quantity) pairs for a line item. */
    private fun lineShares(item: JsonObject): List<Pair<String, Double>> {
        val qty = itemQuantity(item)
        if (qty <= 0.0) return emptyList()

        val parts = extractProductParts(item)
        val partCategories = parts.mapNotNull { partCategory(it) }
        if (partCategories.isNotEmpty()) {
            val distinct = partCategories.distinct()
            // A single distinct category takes the whole quantity, e.g. two parts both "PIZZA"
            // with qty 2 give one pair (PIZZA label, 2.0).
            if (distinct.size == 1) {
                val category = distinct.single()
                return listOf(categoryLabel(category, item) to qty)
            }
            // The divisor counts all parts, including those without a category, and duplicate
            // categories yield repeated pairs. For qty 1 and parts PIZZA, PIZZA, SOS, each pair
            // gets 1/3, so resolveGrouped sums PIZZA to 2/3.
            val share = qty / parts.size.toDouble()
            return partCategories.map { category ->
                categoryLabel(category, item) to share
            }
        }

        val name = itemName(item)?.trim()?.takeIf { it.isNotEmpty() }
        if (name != null) {
            // This branch only runs when no part has a category; a pizza name of unknown size
            // keeps the item's own name.
            if (isPizzaText(name)) {
                val label = when (resolvePizzaSize(item)) {
                    PizzaSize.SMALL -> "PIZZA Mała"
                    PizzaSize.LARGE -> "PIZZA Duża"
                    PizzaSize.UNKNOWN -> name
                }
                return listOf(label to qty)
            }
            return listOf(name to qty)
        }
        return emptyList()
    }

    private fun categoryLabel(category: String, item: JsonObject): String {
        // Non-pizza categories are used verbatim as the summary label.
        if (!isPizzaCategory(category, item)) return category
        return when (resolvePizzaSize(item)) {
            PizzaSize.SMALL -> "PIZZA Mała"
            PizzaSize.LARGE -> "PIZZA Duża"
            PizzaSize.UNKNOWN -> "PIZZA"
        }
    }

    private fun isPizzaCategory(category: String, item: JsonObject): Boolean {
        // A category not named PIZZA still counts as pizza when the item name contains "pizza"
        // after folding.
        if (category.equals("PIZZA", ignoreCase = true)) return true
        val name = itemName(item) ?: return false
        return isPizzaText(name)
    }

    private fun isPizzaText(text: String): Boolean {
        val folded = fold(text)
        return folded.contains("pizza")
    }

    private fun resolvePizzaSize(item: JsonObject): PizzaSize {
        val texts = collectSizeTexts(item)
        val folded = fold(texts.joinToString(" "))
        // The large check runs first, so text mentioning both "duża" and "mała" resolves to LARGE.
        return when {
            "duza" in folded || LARGE_CM_REGEX.containsMatchIn(folded) -> PizzaSize.LARGE
            "mala" in folded || SMALL_CM_REGEX.containsMatchIn(folded) -> PizzaSize.SMALL
            else -> PizzaSize.UNKNOWN
        }
    }

    /**
     * Texts come from top-level parameters, unwrapped attribute parameters and modifiers, each
     * product part's variant and modifiers, then the item name and description, all joined by
     * resolvePizzaSize before folding.
     */
    private fun collectSizeTexts(item: JsonObject): List<String> {
        val texts = mutableListOf<String>()

        collectChoiceNames(item["parameters"], texts)

        val attrs = unwrapAttributes(item["attributes"] as? JsonObject)
        collectChoiceNames(attrs?.get("parameters"), texts)
        collectModifierChoiceNames(attrs?.get("modifiers"), texts)

        for (part in extractProductParts(item)) {
            collectChoiceNames(part["variant"], texts)
            collectModifierChoiceNames(part["modifiers"], texts)
        }

        stringField(item, "name")?.let { texts.add(it) }
        stringField(item, "description")?.let { texts.add(it) }

        return texts
    }

    private fun collectModifierChoiceNames(modifiers: JsonElement?, into: MutableList<String>) {
        val arr = modifiers as? JsonArray ?: return
        for (element in arr) {
            val modifier = element as? JsonObject ?: continue
            // Both added and included modifier items contribute their variant texts.
            for (key in listOf("addedItems", "includedItems")) {
                val added = modifier[key] as? JsonArray ?: continue
                for (addedElement in added) {
                    val addedItem = addedElement as? JsonObject ?: continue
                    collectChoiceNames(addedItem["variant"], into)
                }
            }
        }
    }

    /**
     * Recursion walks arrays and nested "parameters", so an object yields its choice name, its own
     * name, then names found deeper.
     */
    private fun collectChoiceNames(value: JsonElement?, into: MutableList<String>) {
        when (value) {
            null -> return
            is JsonPrimitive -> {
                value.contentOrNull?.let { into.add(it) }
            }
            is JsonArray -> {
                for (element in value) {
                    collectChoiceNames(element, into)
                }
            }
            is JsonObject -> {
                val choice = value["choice"] as? JsonObject
                if (choice != null) {
                    stringField(choice, "name")?.let { into.add(it) }
                }
                stringField(value, "name")?.let { into.add(it) }
                collectChoiceNames(value["parameters"], into)
            }
        }
    }

    /**
     * Lowercases, then strips combining marks after NFD decomposition, so "Duża" becomes "duza". A
     * letter such as "ł" has no decomposition and is mapped to "l" by hand.
     */
    private fun fold(text: String): String {
        val lower = text.lowercase(Locale.ROOT).replace('ł', 'l')
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return normalized.replace("\\p{M}+".toRegex(), "")
    }

    private fun findItemsForJob(job: JsonObject, liveOrder: JsonObject?): JsonArray? {
        val jobOrder = job["order"] as? JsonObject
        val fromJob = findItemsArray(jobOrder)
        val fromLive = findItemsArray(liveOrder)
        // When both sources have items, the order with the higher richness score wins, and a tie
        // goes to the live order.
        if (fromJob != null && fromLive != null) {
            val jobScore = OrderItemsRichness.richnessScore(jobOrder)
            val liveScore = OrderItemsRichness.richnessScore(liveOrder)
            return if (liveScore >= jobScore) fromLive else fromJob
        }
        if (fromJob != null) return fromJob
        if (fromLive != null) return fromLive

        (job["orders"] as? JsonArray)?.forEach { el ->
            val order = el as? JsonObject ?: return@forEach
            findItemsArray(order)?.let { return it }
        }

        val topLevel = job["items"]
        // A top-level items array is accepted only if non-empty.
        if (topLevel is JsonArray && topLevel.isNotEmpty()) return topLevel
        return null
    }

    fun findItemsArray(order: JsonObject?): JsonArray? =
        ReposOrderItems.findItemsArray(order)

    /**
     * True as soon as one non-deleted item yields at least one share; delivery-fee lines are not
     * excluded here, unlike in resolveGrouped.
     */
    fun hasNonEmptyItems(order: JsonObject?): Boolean {
        val items = findItemsArray(order) ?: return false
        return ReposOrderItems.flattenItemElements(items).any { element ->
            val item = element as? JsonObject ?: return@any false
            !ReposOrderItems.isDeleted(item) && lineShares(item).isNotEmpty()
        }
    }

    private fun isDeliveryFeeItem(item: JsonObject): Boolean {
        val name = itemName(item)?.trim()?.lowercase(Locale.ROOT) ?: return false
        // Matching is exact after trimming and lowercasing, so " Dostawa " matches but "Dostawa
        // express" does not.
        return name == "dostawa" || name == "delivery" || name == "delivery fee"
    }

    /**
     * Description parts take precedence over attribute parts; an array with no objects falls
     * through to the next source.
     */
    private fun extractProductParts(item: JsonObject): List<JsonObject> {
        val attrs = unwrapAttributes(item["attributes"] as? JsonObject)
        val desc = item["description"] as? JsonObject
        val arrays = listOf(
            desc?.get("productParts") as? JsonArray,
            attrs?.get("productParts") as? JsonArray,
        ).filterNotNull()

        for (array in arrays) {
            val parts = array.mapNotNull { it as? JsonObject }
            if (parts.isNotEmpty()) return parts
        }
        return emptyList()
    }

    /**
     * Attributes may wrap their payload in a "contents" object; when absent the attributes object
     * itself is used.
     */
    private fun unwrapAttributes(attrs: JsonObject?): JsonObject? {
        if (attrs == null) return null
        val contents = attrs["contents"] as? JsonObject
        return contents ?: attrs
    }

    /**
     * A category may be a plain string or an object carrying a "name"; blank strings yield null.
     */
    private fun partCategory(part: JsonObject): String? {
        val category = part["category"]
        return when (category) {
            is JsonPrimitive -> category.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            is JsonObject -> stringField(category, "name")
            else -> null
        }
    }

    /**
     * Keys are tried in this order and the first non-blank string wins; a non-string description
     * such as the productParts object is skipped.
     */
    private fun itemName(item: JsonObject): String? {
        return stringField(item, "name") ?: stringField(item, "productName")
            ?: stringField(item, "title")
            ?: (item["product"] as? JsonObject)?.let { stringField(it, "name") }
            ?: (item["dish"] as? JsonObject)?.let { stringField(it, "name") }
            ?: stringField(item, "description")
    }

    /**
     * Missing, unparsable, zero or negative quantities all become 1.0, so the result is always
     * positive.
     */
    private fun itemQuantity(item: JsonObject): Double {
        val qty = primitiveDouble(item["quantity"])
            ?: primitiveDouble(item["qty"])
            ?: 1.0
        return if (qty > 0) qty else 1.0
    }

    /**
     * Fractions are truncated, not rounded, to two decimals and use a comma: 1.456 becomes (145.6
     * + 1e-9) → 145 → 1.45 → "1,45". Values within 1e-9 of a whole number print without decimals,
     * e.g. 2.0 → "2".
     */
    private fun formatQuantity(qty: Double): String {
        val whole = qty.toLong()
        return if (kotlin.math.abs(qty - whole) < 1e-9) {
            whole.toString()
        } else {
            val rounded = (qty * 100 + 1e-9).toLong() / 100.0
            rounded.toString().replace('.', ',')
        }
    }

    /**
     * Numeric strings like "2" parse too; an object is searched under "contents", then "amount",
     * then "value".
     */
    private fun primitiveDouble(el: JsonElement?): Double? = when (el) {
        is JsonPrimitive -> el.doubleOrNull
            ?: el.longOrNull?.toDouble()
            ?: el.contentOrNull?.toDoubleOrNull()
        is JsonObject -> primitiveDouble(el["contents"])
            ?: primitiveDouble(el["amount"])
            ?: primitiveDouble(el["value"])
        else -> null
    }

    /**
     * Non-string values and blank strings both yield null.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
}
