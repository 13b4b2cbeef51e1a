/*
 * Turns an order job payload, given as a kotlinx JSON object, into a receipt model made of priced
 * lines, a total in grosze, a payment code, an optional discount and a buyer tax id. `build`
 * drives the process. It reads item lines from the items array, adds a synthetic delivery line
 * when no item already carries the fee, and resolves the total from receipt info, order totals or
 * the caller's fallback. It then treats a lower total as a discount. Lookups check the payload
 * itself and a nested "order" object through `orderRoots`. Names are trimmed, transliterated and
 * cut to a maximum length before use.
 */
package pl.raldavik.driver.data.fiscal.posnet

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import pl.raldavik.driver.util.FiscalReceiptNumberValidator
import pl.raldavik.driver.util.PaymentMethodResolver
import pl.raldavik.driver.util.ReposMoney
import pl.raldavik.driver.util.ReposMoney.amountFromGroszeKey
import pl.raldavik.driver.util.ReposOrderItems
import pl.raldavik.driver.util.StatusLabels

/**
 * Prepares POSNET fiscal receipt content from repos [JsonObject] job payload.
 */
object PosnetReceiptContent {

    /**
     * Codes returned by `resolvePaymentType`. `PAYMENT_CASH` is also returned when no order is
     * given, no method resolves, or the label is not recognised.
     */
    const val PAYMENT_CASH = "ty0"
    const val PAYMENT_CARD = "ty2"
    const val PAYMENT_VOUCHER = "ty7"
    const val PAYMENT_TRANSFER = "ty8"
    const val PAYMENT_OTHER = "ty6"

    /** Default VAT code (rate B, 8%). */
    const val DEFAULT_VAT_CODE = "vt1"

    /** Synthetic fiscal line when a paid total exists but item prices are unknown. */
    const val FALLBACK_LINE_NAME = "Zamówienie"
    /** Explicit delivery fee line (when the fee is missing as a product line). */
    const val DELIVERY_LINE_NAME = "Dostawa"

    /**
     * These keys are tried in list order on each fulfillment body and then on each order root, and
     * the first positive amount found is used.
     */
    private val DELIVERY_FEE_KEYS = listOf("deliveryCost", "deliveryFee", "deliveryPrice")

    /**
     * Used when no discount entry has a usable name, and again when a sanitized name ends up
     * empty.
     */
    private const val DEFAULT_DISCOUNT_NAME = "Program lojalnosciowy"
    /**
     * Discount names longer than this are cut by `sanitizeDiscountName`; the default name fits
     * within it.
     */
    private const val MAX_DISCOUNT_NAME_LENGTH = 25
    /**
     * Item names are cut to this length after transliteration.
     */
    private const val MAX_NAME_LENGTH = 40

    /** Buyer NIP keys on the order object. */
    private val NIP_KEYS = listOf("vatId", "vat_id", "nip", "companyVatId")

    /**
     * One printed position with amounts in grosze. When an item supplies an explicit total,
     * `lineTotalGrosze` is taken as is and need not equal unit price × quantity.
     */
    data class ReceiptLine(
        val name: String,
        val quantity: Double,
        val unitPriceGrosze: Long,
        val lineTotalGrosze: Long,
        val vatCode: String,
    )

    /**
     * When `discountGrosze` is positive, `totalGrosze` equals the sum of the line totals minus the
     * discount.
     */
    data class ReceiptOrder(
        val lines: List<ReceiptLine>,
        val totalGrosze: Long,
        val paymentType: String,
        val discountGrosze: Long = 0L,
        val discountName: String? = null,
        /** Buyer tax id (e.g. NIP) when present on the order. */
        val buyerNip: String? = null,
    )

    fun build(order: JsonObject?, fallbackTotalGrosze: Long): ReceiptOrder {
        // True when the items array holds at least one non-deleted element, even if none produced
        // a priced line. It is used below to suppress the single fallback line in that case.
        val hasItemElements = order?.let { findItemsArray(it) }
            ?.let { ReposOrderItems.flattenItemElements(it) }
            ?.any { !ReposOrderItems.isDeleted(it) } == true
        // The delivery line is appended before totals are computed, so its fee counts toward the
        // line sum used for the total and the discount.
        var lines = extractItemLines(order)
        deliveryLine(order, lines, fallbackTotalGrosze)?.let { delivery ->
            lines = lines + delivery
        }
        // Unlike `payableTotalGrosze`, this resolution does not subtract any tip.
        val resolvedTotal = resolveTotalGrosze(order, fallbackTotalGrosze, lines)
        val linesTotal = lines.sumOf { it.lineTotalGrosze }
        // The line sum replaces the resolved total when the resolved total is unknown (zero or
        // less) or larger than the lines. For example, lines of 5000 with a resolved total of 5500
        // give a total of 5000. A smaller resolved total is kept, and the gap becomes a discount.
        val total = if (lines.isNotEmpty() && linesTotal > 0L &&
            (resolvedTotal <= 0L || resolvedTotal > linesTotal)
        ) {
            linesTotal
        } else {
            resolvedTotal
        }
        val payment = resolvePaymentType(order)
        // Example: with a line sum of 5000 and a total of 4500, `hasDiscount` is true and
        // `discountGrosze` is 500. The lines keep their own prices.
        val hasDiscount =
            lines.isNotEmpty() && linesTotal > 0L && total > 0L && total < linesTotal
        val discountGrosze = if (hasDiscount) linesTotal - total else 0L
        if (!hasDiscount && lines.isNotEmpty() && total > 0L && linesTotal != total) {
            lines = scaleLinesToTotal(lines, total)
        }

        // If items were present but none had a usable price, the result has no lines, even when
        // the total is positive. The fallback line is added only when the payload has no live item
        // elements at all.
        val finalLines = when {
            lines.isNotEmpty() -> lines
            hasItemElements -> emptyList()
            // Item prices missing: print a single fiscal line at the resolved total.
            total > 0L -> listOf(
                ReceiptLine(
                    name = FALLBACK_LINE_NAME,
                    quantity = 1.0,
                    unitPriceGrosze = total,
                    lineTotalGrosze = total,
                    vatCode = DEFAULT_VAT_CODE,
                )
            )
            else -> emptyList()
        }
        // The discount name is looked up only when there is a positive discount; otherwise it is
        // left null.
        return ReceiptOrder(
            lines = finalLines,
            totalGrosze = total,
            paymentType = payment,
            discountGrosze = discountGrosze,
            discountName = if (discountGrosze > 0L) resolveDiscountName(order) else null,
            buyerNip = resolveBuyerNip(order),
        )
    }

    /**
     * Any value that `mapVatToPosnetOrNull` cannot map, including null or blank input, becomes
     * `DEFAULT_VAT_CODE` ("vt1").
     */
    fun mapVatToPosnet(raw: String?): String = mapVatToPosnetOrNull(raw) ?: DEFAULT_VAT_CODE

    /**
     * Normalises the input by trimming, uppercasing and removing percent signs and spaces. For
     * example, " 23 % " becomes "23", which maps to "vt0", and "vat b" becomes "VATB", which maps
     * to "vt1".
     */
    fun mapVatToPosnetOrNull(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val key = raw.trim().uppercase()
        val compact = key
            .replace("%", "")
            .replace(" ", "")
        return when {
            compact == "VATA" || compact == "A" || compact == "23" -> "vt0"
            compact == "VATB" || compact == "B" || compact == "8" -> "vt1"
            compact == "VATC" || compact == "C" || compact == "5" -> "vt2"
            compact == "VATD" || compact == "D" || compact == "0" -> "vt3"
            compact == "VATE" || compact == "E" -> "vt4"
            compact == "VATF" || compact == "F" -> "vt5"
            compact == "VATG" || compact == "G" -> "vt6"
            // The substring checks run only after all exact matches fail, and "23" is tested
            // before "8" and "5". So "0.23" maps to "vt0", "0.08" to "vt1" and "0.05" to "vt2",
            // while "0.0" matches nothing and returns null.
            compact.contains("23") -> "vt0"
            compact.contains("8") -> "vt1"
            compact.contains("5") -> "vt2"
            else -> null
        }
    }

    private fun extractItemLines(order: JsonObject?): List<ReceiptLine> {
        // A null order or a missing items array yields no lines. Elements that are deleted, have
        // no name, or lack a positive unit price or line total are silently dropped.
        if (order == null) return emptyList()
        val itemsArray = findItemsArray(order) ?: return emptyList()
        return ReposOrderItems.flattenItemElements(itemsArray).mapNotNull { el ->
            if (ReposOrderItems.isDeleted(el)) return@mapNotNull null
            val name = itemName(el) ?: return@mapNotNull null
            // `itemQuantity` already returns a positive value. This floor only raises tiny
            // positive values, so 0.0001 becomes 0.001. The floored value is then used for the
            // computed line total.
            val quantity = itemQuantity(el).coerceAtLeast(0.001)
            val unitPrice = itemUnitPriceGrosze(el) ?: return@mapNotNull null
            if (unitPrice <= 0L) return@mapNotNull null
            val lineTotal = itemLineTotalGrosze(el, quantity, unitPrice) ?: return@mapNotNull null
            if (lineTotal <= 0L) return@mapNotNull null
            ReceiptLine(
                name = sanitizeName(name),
                quantity = quantity,
                unitPriceGrosze = unitPrice,
                lineTotalGrosze = lineTotal,
                vatCode = itemVatCode(el),
            )
        }
    }

    /**
     * Synthetic delivery line from the fulfillment/order delivery fee, or from the remainder of the
     * payable total on delivery orders, when no item line already carries the fee.
     */
    private fun deliveryLine(
        order: JsonObject?,
        itemLines: List<ReceiptLine>,
        fallbackTotalGrosze: Long,
    ): ReceiptLine? {
        // No line is added when any item name is already "dostawa", "delivery" or "delivery fee",
        // ignoring case and surrounding spaces. Item names have been sanitized by this point.
        if (order == null) return null
        if (itemLines.any { isDeliveryFeeName(it.name) }) return null
        // An explicit fee field takes priority. The remainder of the payable total is used only
        // when no positive explicit fee exists.
        val fee = deliveryFeeGrosze(order)
            ?: remainderDeliveryFeeGrosze(order, itemLines, fallbackTotalGrosze)
            ?: return null
        if (fee <= 0L) return null
        // The VAT rate comes from `deliveryVatRate` on the fulfillment bodies; if it is absent,
        // `mapVatToPosnet` falls back to "vt1".
        val vatRaw = deliveryVatRaw(order)
        return ReceiptLine(
            name = DELIVERY_LINE_NAME,
            quantity = 1.0,
            unitPriceGrosze = fee,
            lineTotalGrosze = fee,
            vatCode = mapVatToPosnet(vatRaw),
        )
    }

    private fun deliveryFeeGrosze(order: JsonObject): Long? {
        // Fulfillment bodies are searched before the order roots. Zero, negative and unparseable
        // values are skipped, so a later key or source can still supply the fee.
        for (body in fulfillmentBodies(order)) {
            for (key in DELIVERY_FEE_KEYS) {
                val grosze = ReposMoney.fromPlnField(body[key])
                if (grosze != null && grosze > 0L) return grosze
            }
        }
        for (root in orderRoots(order)) {
            for (key in DELIVERY_FEE_KEYS) {
                val grosze = ReposMoney.fromPlnField(root[key])
                if (grosze != null && grosze > 0L) return grosze
            }
        }
        return null
    }

    /** Fee = payable total − item sum for delivery orders without an explicit fee. */
    private fun remainderDeliveryFeeGrosze(
        order: JsonObject,
        itemLines: List<ReceiptLine>,
        fallbackTotalGrosze: Long,
    ): Long? {
        // Example: a payable total of 6000 and items totalling 5000 give a fee of 1000. If the
        // payable total is at most the item sum, or the order is not a delivery, this returns null
        // and no delivery line is added.
        if (!isDeliveryFulfillment(order)) return null
        val itemsTotal = itemLines.sumOf { it.lineTotalGrosze }
        if (itemsTotal <= 0L) return null
        val payable = payableTotalGrosze(order, fallbackTotalGrosze) ?: return null
        val remainder = payable - itemsTotal
        return remainder.takeIf { it > 0L }
    }

    private fun payableTotalGrosze(order: JsonObject, fallbackTotalGrosze: Long): Long? {
        // `restaurantTotal` is checked on every root before `customerTotal` is considered, and it
        // is used without subtracting the tip.
        for (root in orderRoots(order)) {
            val restaurant = ReposMoney.fromPlnField(root["restaurantTotal"])
            if (restaurant != null && restaurant > 0L) return restaurant
        }
        // The tip is subtracted from `customerTotal` and from the fallback, clamped at zero. For
        // example, a `customerTotal` of 6500 with a tip of 500 gives 6000.
        val tip = tipGrosze(order)
        for (root in orderRoots(order)) {
            val customer = ReposMoney.fromPlnField(root["customerTotal"])
            if (customer != null && customer > 0L) {
                return (customer - tip).coerceAtLeast(0L)
            }
        }
        if (fallbackTotalGrosze > 0L) {
            return (fallbackTotalGrosze - tip).coerceAtLeast(0L)
        }
        return null
    }

    private fun tipGrosze(order: JsonObject): Long {
        // Takes the first positive `tip` or `tipAmount`, checking the payload root before the
        // nested order. Returns 0 when neither is found.
        for (root in orderRoots(order)) {
            ReposMoney.fromPlnField(root["tip"])?.takeIf { it > 0L }?.let { return it }
            ReposMoney.fromPlnField(root["tipAmount"])?.takeIf { it > 0L }?.let { return it }
        }
        return 0L
    }

    private fun deliveryVatRaw(order: JsonObject): String? {
        // Returns the first non-blank `deliveryVatRate`, checking each `contents` object before
        // its fulfillment method object.
        for (body in fulfillmentBodies(order)) {
            stringField(body, "deliveryVatRate")?.let { return it }
        }
        return null
    }

    private fun isDeliveryFulfillment(order: JsonObject): Boolean {
        // The tag is read from the fulfillment method, or from its `contents` object when the
        // method has no tag. It is compared with "Delivery" ignoring case.
        for (root in orderRoots(order)) {
            val fm = root["fulfillmentMethod"] as? JsonObject ?: continue
            val tag = stringField(fm, "tag")
                ?: (fm["contents"] as? JsonObject)?.let { stringField(it, "tag") }
            if ("Delivery".equals(tag, ignoreCase = true)) return true
        }
        return false
    }

    private fun orderRoots(order: JsonObject): List<JsonObject> {
        // The payload itself always comes first, followed by its nested "order" object when that
        // value is a JSON object. The identity check stops the same instance from being listed
        // twice.
        val nested = order["order"] as? JsonObject
        return if (nested != null && nested !== order) listOf(order, nested) else listOf(order)
    }

    private fun fulfillmentBodies(order: JsonObject): List<JsonObject> {
        // Each of at most two roots adds up to two bodies, so the list never holds more than four.
        val out = ArrayList<JsonObject>(4)
        val seen = HashSet<JsonObject>()

        // The `seen` set compares by JSON equality, so bodies with equal content appear only once.
        fun addBody(body: JsonObject?) {
            if (body == null) return
            if (seen.add(body)) out.add(body)
        }

        // For each root, the `contents` object is added before the method object, so callers check
        // `contents` first.
        for (root in orderRoots(order)) {
            val fm = root["fulfillmentMethod"] as? JsonObject ?: continue
            val contents = fm["contents"] as? JsonObject
            addBody(contents)
            addBody(fm)
        }
        return out
    }

    private fun isDeliveryFeeName(name: String): Boolean {
        val normalized = name.trim().lowercase()
        return normalized == "dostawa" ||
            normalized == "delivery" ||
            normalized == "delivery fee"
    }

    private fun isSuccessfulReceiptInfo(info: JsonObject): Boolean {
        // Receipt info counts as successful only if `preparedOnly` is not "true" (in any case) and
        // the validator accepts the `number` field, which may be null.
        val preparedOnly = (info["preparedOnly"] as? JsonPrimitive)?.contentOrNull
        if (preparedOnly.equals("true", ignoreCase = true)) return false
        val number = (info["number"] as? JsonPrimitive)?.contentOrNull
        return FiscalReceiptNumberValidator.isValidFiscal(number)
    }

    private fun findItemsArray(order: JsonObject): JsonArray? =
        ReposOrderItems.findItemsArray(order)

    private fun itemName(item: JsonObject): String? {
        // Returns the first non-blank candidate in list order. `description` counts only when it
        // is a primitive string, not when it is an object.
        val product = item["product"] as? JsonObject
        val dish = item["dish"] as? JsonObject
        val candidates = listOf(
            stringField(item, "name"),
            stringField(item, "productName"),
            stringField(item, "title"),
            product?.let { stringField(it, "name") },
            dish?.let { stringField(it, "name") },
            stringField(item, "description"),
        )
        return candidates.firstOrNull { it != null }
    }

    private fun itemQuantity(item: JsonObject): Double {
        // Reads `quantity`, then `qty`. A missing, unparseable, zero or negative value yields 1.0.
        // A present but non-positive `quantity` does not fall through to `qty`.
        val quantity = primitiveDouble(item["quantity"])
            ?: primitiveDouble(item["qty"])
            ?: 1.0
        return quantity.takeIf { it > 0 } ?: 1.0
    }

    private fun itemUnitPriceGrosze(item: JsonObject): Long? {
        // `priceGrosze` must be positive to be used. The PLN fields that follow are returned as
        // found even when zero, which stops the search; `extractItemLines` then drops the item.
        ReposMoney.fromGroszeField(item["priceGrosze"])?.takeIf { it > 0 }?.let { return it }
        ReposMoney.fromPlnField(item["unitPrice"])?.let { return it }
        ReposMoney.fromPlnField(item["price"])?.let { return it }
        ReposMoney.fromPlnField(item["grossPrice"])?.let { return it }
        // Without a unit price field, the unit price is derived from the line total. For example,
        // a total of 2500 grosze over a quantity of 2 gives 1250. The result is at least 1.
        val lineTotal = ReposMoney.fromPlnField(item["total"])
            ?: ReposMoney.fromPlnField(item["subtotal"])
        val quantity = itemQuantity(item)
        if (lineTotal != null && lineTotal > 0L && quantity > 0) {
            return (lineTotal.toDouble() / quantity).roundToLong().coerceAtLeast(1L)
        }
        return null
    }

    private fun itemLineTotalGrosze(item: JsonObject, quantity: Double, unitGrosze: Long): Long? {
        // Explicit totals are tried in the order `totalGrosze` (positive only), `total`,
        // `subtotal`, `lineTotal`, and are used without checking them against unit × quantity.
        ReposMoney.fromGroszeField(item["totalGrosze"])?.takeIf { it > 0 }?.let { return it }
        ReposMoney.fromPlnField(item["total"])?.let { return it }
        ReposMoney.fromPlnField(item["subtotal"])?.let { return it }
        ReposMoney.fromPlnField(item["lineTotal"])?.let { return it }
        // Computed total is unit price × quantity and at least 1 grosz; 999 × 0.5 gives 500, and
        // 999 × 0.0001 would round to 0 and is raised to 1.
        return (unitGrosze.toDouble() * quantity).roundToLong().coerceAtLeast(1L)
    }

    /**
     * When a line has product parts (combo units), use the highest unit VAT rate.
     * Otherwise fall back to parent item VAT.
     */
    private fun itemVatCode(item: JsonObject): String {
        // Example: parts mapped to "vt2" and "vt0" with a parent of "vt1" have ranks 5, 23 and 8,
        // so "vt0" is chosen. The parent rate always takes part in the comparison. A part without
        // a readable rate counts as "vt1".
        val parts = extractProductParts(item)
        val parentVat = parentVatRaw(item)
        // A single product part is ignored, and the parent rate alone decides the code.
        return if (parts.size >= 2) {
            val codes = parts.map { part -> mapVatToPosnet(partVatRaw(part)) } +
                mapVatToPosnet(parentVat)
            codes.maxBy { code -> vatRank(code) }
        } else {
            mapVatToPosnet(parentVat)
        }
    }

    private fun parentVatRaw(item: JsonObject): String? {
        // Sources are checked in order: `description.vatRate`, then the attributes (unwrapped to
        // their `contents` object when present), then the item's own `vatRate` and `vat`.
        val description = item["description"] as? JsonObject
        val attributesRaw = item["attributes"] as? JsonObject
        val attributes = attributesRaw?.let { unwrapContents(it) ?: it }
        return (description?.let { stringField(it, "vatRate") })
            ?: (attributes?.let { stringField(it, "vatRate") })
            ?: (attributes?.let { stringField(it, "vat") })
            ?: stringField(item, "vatRate")
            ?: stringField(item, "vat")
            ?: (item["vat"] as? JsonPrimitive)?.contentOrNull
    }

    private fun partVatRaw(part: JsonObject): String? {
        val product = part["product"] as? JsonObject
        val attributesRaw = part["attributes"] as? JsonObject
        val attributes = attributesRaw?.let { unwrapContents(it) ?: it }
        // The part's own fields are checked first, then its `product` object, then its attributes,
        // unwrapped to `contents` when present.
        return stringField(part, "vatRate")
            ?: stringField(part, "vat")
            ?: (product?.let { stringField(it, "vatRate") })
            ?: (product?.let { stringField(it, "vat") })
            ?: (attributes?.let { stringField(it, "vatRate") })
            ?: (attributes?.let { stringField(it, "vat") })
    }

    private fun extractProductParts(item: JsonObject): List<JsonObject> {
        val attributes = item["attributes"] as? JsonObject
        val description = item["description"] as? JsonObject
        val attributesContents = attributes?.let { unwrapContents(it) }
        // Arrays are checked in the order `description`, `attributes`, `attributes.contents`. The
        // first array holding at least one object is used, and entries that are not objects are
        // dropped.
        val arrays = listOf(
            description?.get("productParts") as? JsonArray,
            attributes?.get("productParts") as? JsonArray,
            attributesContents?.get("productParts") as? JsonArray,
        )
        for (arr in arrays) {
            if (arr == null) continue
            val parts = arr.mapNotNull { it as? JsonObject }
            if (parts.isNotEmpty()) return parts
        }
        return emptyList()
    }

    /**
     * Ordering key used by `itemVatCode`, where the highest rank wins. "vt0" ranks above "vt1" and
     * any unlisted code, then come "vt2", "vt4", "vt5" and "vt6", and "vt3" ranks lowest.
     */
    internal fun vatRank(code: String): Int =
        when (code) {
            "vt0" -> 23
            "vt2" -> 5
            "vt3" -> 0
            "vt4" -> 4
            "vt5" -> 3
            "vt6" -> 2
            else -> 8
        }

    private fun resolveTotalGrosze(
        order: JsonObject?,
        fallbackTotalGrosze: Long,
        lines: List<ReceiptLine>,
    ): Long {
        // A null order uses the positive fallback, otherwise the line sum, which is 0 when there
        // are no lines.
        if (order == null) {
            return when {
                fallbackTotalGrosze > 0L -> fallbackTotalGrosze
                else -> lines.sumOf { it.lineTotalGrosze }
            }
        }
        (order["receiptInfo"] as? JsonObject)
            ?.takeIf { isSuccessfulReceiptInfo(it) }
            ?.let { ReposMoney.fromGroszeField(it["total"]) }
            ?.let { return it }
        // This runs after the receipt info check. A successful `receiptInfo` total, read as
        // grosze, returns immediately and outranks every other source.
        for (root in orderRoots(order)) {
            ReposMoney.fromPlnField(root["restaurantTotal"])?.takeIf { it > 0L }?.let { return it }
            ReposMoney.fromPlnField(root["customerTotal"])?.takeIf { it > 0L }?.let { return it }
        }
        // A positive fallback outranks the `totalGrosze`, `total` and `value` keys on the payload.
        // The line sum is used only when all of these are missing.
        if (fallbackTotalGrosze > 0L) return fallbackTotalGrosze
        order.amountFromGroszeKey("totalGrosze")?.let { return it }
        ReposMoney.fromPlnField(order["total"])?.let { return it }
        ReposMoney.fromPlnField(order["value"])?.let { return it }
        val lineSum = lines.sumOf { it.lineTotalGrosze }
        if (lineSum > 0L) return lineSum
        return 0L
    }

    /**
     * Aligns line totals to [targetTotal] while keeping each position's VAT code.
     */
    private fun scaleLinesToTotal(
        lines: List<ReceiptLine>,
        targetTotal: Long,
    ): List<ReceiptLine> {
        // Distributes `targetTotal` across the lines in proportion to their current totals.
        // Example: lines of 3000 and 1000 with a target of 2000 give 3000/4000 × 2000 = 1500 for
        // the first line, and the last line receives the remaining 500.
        if (lines.isEmpty() || targetTotal <= 0L) return lines
        val currentTotal = lines.sumOf { it.lineTotalGrosze }
        if (currentTotal <= 0L || currentTotal == targetTotal) return lines
        // A single line simply takes the whole target.
        if (lines.size == 1) {
            return listOf(consistentPricedLine(lines.first(), targetTotal))
        }

        val currentTotalDouble = currentTotal.toDouble()
        val scaled = ArrayList<ReceiptLine>(lines.size)
        var allocated = 0L
        for (i in 0 until lines.lastIndex) {
            val lineTotal = (lines[i].lineTotalGrosze / currentTotalDouble * targetTotal).roundToLong()
                .coerceAtLeast(0L)
            scaled += consistentPricedLine(lines[i], lineTotal)
            allocated += scaled.last().lineTotalGrosze
        }
        val lastLine = lines.last()
        // Giving the last line whatever is left keeps the sum exact, unless `consistentPricedLine`
        // rounds a non-unit quantity.
        val lastTotal = (targetTotal - allocated).coerceAtLeast(0L)
        scaled += consistentPricedLine(lastLine, lastTotal)

        // Drift comes from unit-price rounding. For example, a last line with quantity 3 and a
        // target of 500 gets a unit price of 167 and a total of 501, so the drift is -1.
        val drift = targetTotal - scaled.sumOf { it.lineTotalGrosze }
        if (drift == 0L) return scaled

        // A quantity-1 line can take any amount exactly, so the drift is added to the last such
        // line. If there is none, the last line is collapsed to quantity 1 at the corrected total.
        val unitIndex = scaled.indexOfLast { isUnitQuantity(it.quantity) }
        return if (unitIndex >= 0) {
            val line = scaled[unitIndex]
            scaled[unitIndex] = consistentPricedLine(line, (line.lineTotalGrosze + drift).coerceAtLeast(0L))
            scaled
        } else {
            val last = scaled.last()
            val fixedTotal = (last.lineTotalGrosze + drift).coerceAtLeast(0L)
            scaled[scaled.lastIndex] = last.copy(
                quantity = 1.0,
                unitPriceGrosze = fixedTotal,
                lineTotalGrosze = fixedTotal,
            )
            scaled
        }
    }

    /**
     * Treats quantities within `POSNET_QUANTITY_TOLERANCE` of 1.0 as exactly one.
     */
    private fun isUnitQuantity(quantity: Double): Boolean =
        quantity > 0.0 && abs(quantity - 1.0) < POSNET_QUANTITY_TOLERANCE

    /**
     * Align [ReceiptLine.unitPriceGrosze] / [ReceiptLine.lineTotalGrosze] to the desired line amount
     * so that unit × quantity stays consistent with the line total.
     */
    private fun consistentPricedLine(line: ReceiptLine, desiredWa: Long): ReceiptLine {
        // A non-positive target zeroes both the unit price and the total while keeping the
        // quantity.
        if (desiredWa <= 0L) {
            return line.copy(unitPriceGrosze = 0L, lineTotalGrosze = 0L)
        }
        val qty = line.quantity
        if (qty <= 0.0 || isUnitQuantity(qty)) {
            return line.copy(
                unitPriceGrosze = desiredWa,
                lineTotalGrosze = desiredWa,
            )
        }
        // For whole quantities of 2 or more, the unit price is rounded and the total is unit ×
        // quantity. For example, 1000 over quantity 3 gives a unit price of 333 and a total of
        // 999, so the result may differ from `desiredWa`.
        val intQty = qty.roundToLong()
        if (intQty >= 2L && abs(qty - intQty.toDouble()) < POSNET_QUANTITY_TOLERANCE) {
            val unit = (desiredWa.toDouble() / intQty).roundToLong().coerceAtLeast(0L)
            return line.copy(
                unitPriceGrosze = unit,
                lineTotalGrosze = unit * intQty,
            )
        }
        // For fractional quantities, the total is recomputed from the rounded unit price. For
        // example, 1000 over 0.5 gives a unit price of 2000 and a total of 1000.
        val unit = (desiredWa.toDouble() / qty).roundToLong().coerceAtLeast(0L)
        return line.copy(
            unitPriceGrosze = unit,
            lineTotalGrosze = (unit.toDouble() * qty).roundToLong().coerceAtLeast(0L),
        )
    }

    /**
     * Tolerance used when deciding whether a double quantity is 1 or a whole number.
     */
    private const val POSNET_QUANTITY_TOLERANCE = 1e-9

    private fun resolvePaymentType(order: JsonObject?): String {
        // The label from `StatusLabels.payment` chooses the code. Unlisted labels fall back to
        // cash, just like a missing order or an unresolved method.
        val method = order?.let { PaymentMethodResolver.resolveFromJob(it) } ?: return PAYMENT_CASH
        return when (StatusLabels.payment(method)) {
            "Karta" -> PAYMENT_CARD
            "Voucher" -> PAYMENT_VOUCHER
            "Przelew" -> PAYMENT_TRANSFER
            "Online", "Offline", "Zapłacone" -> PAYMENT_OTHER
            else -> PAYMENT_CASH
        }
    }

    private fun resolveDiscountName(order: JsonObject?): String {
        if (order != null) {
            // For each root in turn, `discounts` is checked before `orderDiscounts`, and the first
            // entry with a name, description or title wins.
            for (root in orderRoots(order)) {
                val fromDiscounts = discountNameFromArray(root["discounts"] as? JsonArray)
                if (fromDiscounts != null) return fromDiscounts
                val fromOrderDiscounts = discountNameFromArray(root["orderDiscounts"] as? JsonArray)
                if (fromOrderDiscounts != null) return fromOrderDiscounts
            }
        }
        return sanitizeDiscountName(DEFAULT_DISCOUNT_NAME)
    }

    private fun discountNameFromArray(arr: JsonArray?): String? {
        if (arr == null) return null
        for (entry in arr) {
            // Entries that are not objects, or that have no usable text field, are skipped.
            val d = entry as? JsonObject ?: continue
            val raw = stringField(d, "name")
                ?: stringField(d, "description")
                ?: stringField(d, "title")
            if (raw != null) return sanitizeDiscountName(raw)
        }
        return null
    }

    private fun sanitizeDiscountName(name: String): String {
        // Tabs become spaces after trimming, and the result is transliterated and then cut to 25
        // characters. An empty result falls back to the default name.
        var n = name.trim().replace("\t", " ")
        n = transliteratePolishToAscii(n)
        if (n.length > MAX_DISCOUNT_NAME_LENGTH) {
            n = n.take(MAX_DISCOUNT_NAME_LENGTH)
        }
        return n.ifEmpty { DEFAULT_DISCOUNT_NAME }
    }

    /** Buyer NIP from the order (digits only, max 30 chars). */
    private fun resolveBuyerNip(order: JsonObject?): String? {
        // Returns null for a null order or when no key yields enough digits.
        if (order == null) return null
        for (root in orderRoots(order)) {
            for (key in NIP_KEYS) {
                val raw = stringField(root, key) ?: continue
                // Non-digits are stripped, and at least 10 digits are required before a key is
                // accepted. For example, "PL 123-456-78-90" gives "1234567890". Shorter values
                // move on to the next key.
                val digits = raw.filter { it.isDigit() }
                if (digits.length >= 10) return digits.take(30)
            }
        }
        return null
    }

    /**
     * Trimming happens before tabs are replaced, so only inner tabs become spaces. Transliteration
     * keeps the length unchanged, so the 40-character cut applies to the original character count.
     */
    private fun sanitizeName(name: String): String =
        transliteratePolishToAscii(name.trim().replace("\t", " "))
            .take(MAX_NAME_LENGTH)

    /**
     * Strips Polish and some other Latin diacritics to plain ASCII letters.
     */
    internal fun transliteratePolishToAscii(raw: String): String {
        if (raw.isEmpty()) return raw
        // Each input character produces exactly one output character, so the length is preserved.
        // Characters not listed pass through unchanged.
        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            sb.append(
                when (ch) {
                    'ą', 'Ą' -> if (ch.isUpperCase()) 'A' else 'a'
                    'ć', 'Ć' -> if (ch.isUpperCase()) 'C' else 'c'
                    'ę', 'Ę' -> if (ch.isUpperCase()) 'E' else 'e'
                    'ł', 'Ł' -> if (ch.isUpperCase()) 'L' else 'l'
                    'ń', 'Ń' -> if (ch.isUpperCase()) 'N' else 'n'
                    'ó', 'Ó' -> if (ch.isUpperCase()) 'O' else 'o'
                    'ś', 'Ś' -> if (ch.isUpperCase()) 'S' else 's'
                    'ź', 'Ź', 'ż', 'Ż' -> if (ch.isUpperCase()) 'Z' else 'z'
                    'à', 'á', 'â', 'ã', 'ä', 'À', 'Á', 'Â', 'Ã', 'Ä' ->
                        if (ch.isUpperCase()) 'A' else 'a'
                    'è', 'é', 'ê', 'ë', 'È', 'É', 'Ê', 'Ë' ->
                        if (ch.isUpperCase()) 'E' else 'e'
                    'ò', 'ô', 'õ', 'ö', 'Ò', 'Ô', 'Õ', 'Ö' ->
                        if (ch.isUpperCase()) 'O' else 'o'
                    'ç', 'Ç' -> if (ch.isUpperCase()) 'C' else 'c'
                    'ñ', 'Ñ' -> if (ch.isUpperCase()) 'N' else 'n'
                    'š', 'Š' -> if (ch.isUpperCase()) 'S' else 's'
                    'ž', 'Ž' -> if (ch.isUpperCase()) 'Z' else 'z'
                    else -> ch
                },
            )
        }
        return sb.toString()
    }

    private fun stringField(json: JsonObject, key: String): String? {
        // Only primitives are read, and objects and arrays yield null. The content is trimmed and
        // an empty result becomes null. A number gives its text, so 23 yields "23".
        val prim = json[key] as? JsonPrimitive ?: return null
        return prim.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun unwrapContents(json: JsonObject): JsonObject? =
        json["contents"] as? JsonObject

    private fun primitiveDouble(el: JsonElement?): Double? {
        // The text content is parsed first, then the library's numeric accessors are tried. For
        // example, "2" gives 2.0. Non-primitives and unparseable values give null.
        val prim = el as? JsonPrimitive ?: return null
        return prim.contentOrNull?.toDoubleOrNull()
            ?: prim.doubleOrNull
            ?: prim.longOrNull?.toDouble()
    }
}
