/*
 * Ranks order JSON by the metadata carried on its items and chooses between two orders. A size
 * check comes first: it looks for size text in the parameters, modifier variants or product parts
 * of any non-deleted item. A summed score then acts as a tiebreak. Text is folded to lowercase
 * with diacritics removed, so accented and plain spellings match the same keywords. Both checks
 * find and flatten items through ReposOrderItems.
 */
package pl.raldavik.driver.util

import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Porównuje wzbogacenie pozycji zamówienia (parametry, modyfikatory, składniki Repos)
 * i preferuje bogatszy zasób.
 */
object OrderItemsRichness {

    /**
     * A missing items array scores 0. For example, one item with product parts and parameters
     * scores 10 + 8 = 18, or 22 if a modifier entry also has a variant.
     */
    fun richnessScore(order: JsonObject?): Int {
        val items = ReposOrderItems.findItemsArray(order) ?: return 0
        return ReposOrderItems.flattenItemElements(items)
            .sumOf { itemScore(it) }
    }

    /**
     * True as soon as any non-deleted item earns points.
     */
    fun hasRichItemMetadata(order: JsonObject?): Boolean = richnessScore(order) > 0

    /** Czy którakolwiek pozycja ma rozmiar w parametrach, wariantach lub modyfikatorach. */
    fun hasSizeParameterMetadata(order: JsonObject?): Boolean {
        val items = ReposOrderItems.findItemsArray(order) ?: return false
        return ReposOrderItems.flattenItemElements(items).any { itemHasSizeMetadata(it) }
    }

    /**
     * Null inputs return the other argument. When exactly one order has size metadata, that order
     * wins. Otherwise the higher score wins, and ties keep primary; for example, scores 8 and 10
     * with no size data on either return fallback.
     */
    fun preferOrder(primary: JsonObject?, fallback: JsonObject?): JsonObject? {
        when {
            primary == null -> return fallback
            fallback == null -> return primary
        }
        val primarySize = hasSizeParameterMetadata(primary)
        val fallbackSize = hasSizeParameterMetadata(fallback)
        when {
            primarySize && !fallbackSize -> return primary
            fallbackSize && !primarySize -> return fallback
        }
        return if (richnessScore(fallback) > richnessScore(primary)) fallback else primary
    }

    /**
     * A prefetch is needed only when neither order carries size metadata.
     */
    fun needsOrderItemsPrefetch(cachedOrder: JsonObject?, enrichedOrder: JsonObject?): Boolean =
        !hasSizeParameterMetadata(enrichedOrder) && !hasSizeParameterMetadata(cachedOrder)

    /** Czy podsumowanie zawiera pizzę bez rozmiaru (Mała/Duża). */
    fun summaryNeedsSizeEnrichment(lines: List<String>): Boolean =
        lines.any { line ->
            line.startsWith("PIZZA x") &&
                !line.startsWith("PIZZA Mała") &&
                !line.startsWith("PIZZA Duża")
        }

    /**
     * Checks run cheapest first and return on the first hit: top-level parameters, then the
     * unwrapped attributes' parameters and modifiers, then product parts from attributes and from
     * description. Deleted items never count.
     */
    private fun itemHasSizeMetadata(item: JsonObject): Boolean {
        if (ReposOrderItems.isDeleted(item)) return false
        if (parametersHaveSizeChoice(item["parameters"])) return true

        val attrs = unwrapAttributes(item["attributes"] as? JsonObject)
        if (parametersHaveSizeChoice(attrs?.get("parameters"))) return true
        if (modifiersHaveSizeVariants(attrs?.get("modifiers"))) return true

        val productParts = listOf(
            attrs?.get("productParts"),
            (item["description"] as? JsonObject)?.get("productParts"),
        )
        for (parts in productParts) {
            // A missing or non-array productParts source is skipped through continue rather than
            // ending the loop.
            for (part in parts as? JsonArray ?: continue) {
                val partObj = part as? JsonObject ?: continue
                if (variantHasSizeText(partObj["variant"])) return true
                if (modifiersHaveSizeVariants(partObj["modifiers"])) return true
            }
        }
        return false
    }

    private fun parametersHaveSizeChoice(parameters: JsonElement?): Boolean {
        val names = mutableListOf<String>()
        collectChoiceNames(parameters, names)
        return names.any { textIndicatesSize(it) }
    }

    private fun variantHasSizeText(variant: JsonElement?): Boolean {
        val names = mutableListOf<String>()
        collectChoiceNames(variant, names)
        return names.any { textIndicatesSize(it) }
    }

    /**
     * Only the variant of addedItems and includedItems entries is read. Non-object modifiers and
     * entries are skipped.
     */
    private fun modifiersHaveSizeVariants(modifiers: JsonElement?): Boolean {
        for (modifier in modifiers as? JsonArray ?: return false) {
            val modifierObj = modifier as? JsonObject ?: continue
            for (key in listOf("addedItems", "includedItems")) {
                for (entry in modifierObj[key] as? JsonArray ?: continue) {
                    val entryObj = entry as? JsonObject ?: continue
                    if (variantHasSizeText(entryObj["variant"])) return true
                }
            }
        }
        return false
    }

    /**
     * Word boundaries let "50cm" and "50 cm" match, while "150 cm" does not, because no boundary
     * lies between 1 and 5.
     */
    private val LARGE_CM_REGEX = Regex("\\b50\\s*cm\\b")
    private val SMALL_CM_REGEX = Regex("\\b30\\s*cm\\b")

    private fun textIndicatesSize(text: String): Boolean {
        // Folding maps "Duża" to "duza" before the substring tests, so any text merely containing
        // these letters counts.
        val folded = fold(text)
        return folded.contains("mala") ||
            folded.contains("duza") ||
            LARGE_CM_REGEX.containsMatchIn(folded) ||
            SMALL_CM_REGEX.containsMatchIn(folded)
    }

    /**
     * Product parts are worth 10, attribute parameters 8 and modifier variants 4, so an item
     * scores at most 22. Top-level parameters add nothing here.
     */
    private fun itemScore(item: JsonObject): Int {
        if (ReposOrderItems.isDeleted(item)) return 0
        var score = 0
        val attrs = unwrapAttributes(item["attributes"] as? JsonObject)
        val description = item["description"] as? JsonObject

        if (hasNonEmptyArray(attrs?.get("productParts")) ||
            hasNonEmptyArray(description?.get("productParts"))
        ) score += 10

        if (hasNonEmptyArray(attrs?.get("parameters"))) score += 8
        if (modifiersHaveVariants(attrs?.get("modifiers"))) score += 4

        return score
    }

    /**
     * Attributes may be wrapped in a "contents" object; without one, the object itself is used.
     */
    private fun unwrapAttributes(attributes: JsonObject?): JsonObject? {
        if (attributes == null) return null
        return attributes["contents"] as? JsonObject ?: attributes
    }

    private fun hasNonEmptyArray(el: JsonElement?): Boolean = (el as? JsonArray)?.isNotEmpty() == true

    /**
     * Unlike modifiersHaveSizeVariants, any non-empty variant array counts here, whatever its
     * text.
     */
    private fun modifiersHaveVariants(modifiers: JsonElement?): Boolean {
        for (modifier in modifiers as? JsonArray ?: return false) {
            val obj = modifier as? JsonObject ?: continue
            for (key in listOf("addedItems", "includedItems")) {
                for (entry in obj[key] as? JsonArray ?: continue) {
                    val entryObj = entry as? JsonObject ?: continue
                    if ((entryObj["variant"] as? JsonArray)?.isNotEmpty() == true) return true
                }
            }
        }
        return false
    }

    /**
     * Recurses through arrays and through the parameters of objects. Primitive content is added
     * untrimmed, JSON null is skipped, and an object contributes its choice name and its own name.
     */
    private fun collectChoiceNames(value: JsonElement?, into: MutableList<String>) {
        when (value) {
            null -> return
            is JsonPrimitive ->
                value.contentOrNull?.let { into.add(it) }

            is JsonArray ->
                value.forEach { collectChoiceNames(it, into) }

            is JsonObject -> {
                (value["choice"] as? JsonObject)?.let { choice ->
                    stringField(choice, "name")?.let(into::add)
                }
                stringField(value, "name")?.let(into::add)
                collectChoiceNames(value["parameters"], into)
            }
        }
    }

    /**
     * Blank or non-string values give null, so they are never collected.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The letter ł is replaced by hand because NFD does not decompose it. The combining marks that
     * NFD splits off are then stripped.
     */
    private fun fold(text: String): String =
        Normalizer.normalize(text.lowercase(Locale.ROOT).replace('ł', 'l'), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
}
