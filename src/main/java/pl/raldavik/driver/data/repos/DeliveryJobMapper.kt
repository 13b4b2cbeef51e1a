/*
 * Turns a delivery-job JSON object into a DeliveryJobUi for display, trying several alternative
 * key names and nesting levels for each value. toJobUi is the entry point. It resolves the status
 * first, because the finished flag and the delivered time depend on it, then combines the local
 * lookups (address, coordinates, phone, timing flags) with the imported resolvers. The address is
 * built by getAddressFromJob, then formatAddressFromPayload, then stripCitySuffix and
 * normalizeLocalUnit, and finally finalizeAddressForDisplay, with a city hint passed along so the
 * city is dropped for the local hub towns and appended for any other town. The mapper keeps no
 * mutable state, and each lookup returns the first usable candidate in a fixed order.
 */
package pl.raldavik.driver.data.repos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

import pl.raldavik.driver.data.model.DeliveryJobUi
import pl.raldavik.driver.util.CustomerExtrasResolver
import pl.raldavik.driver.util.OrderItemsSummaryResolver
import pl.raldavik.driver.util.OrderRefResolver
import pl.raldavik.driver.util.OrderTotalResolver
import pl.raldavik.driver.util.PaymentMethodResolver
import pl.raldavik.driver.util.ReceiptResolver
import pl.raldavik.driver.util.RestaurantIdResolver

object DeliveryJobMapper {

    /**
     * Entries must already be lowercase and free of diacritics, because isLocalHubCity compares
     * them with normalizeCityKey output; for example "Białowieża" has to be stored as
     * "bialowieza".
     */
    private val LocalHubCities = setOf("hajnowka", "bialowieza")

    fun toJobUi(
        job: JsonObject,
        id: String,
        printedOrderIds: Set<String> = emptySet(),
        liveOrder: JsonObject? = null,
    ): DeliveryJobUi {
        // A plain "status" string wins, then the "tag" of a "deliveryStatus" object; "Unknown" is
        // used when neither yields a string, and it counts as not finished.
        val status = job.field("status").asStringOrNull()
            ?: (job.field("deliveryStatus") as? JsonObject)?.get("tag").asStringOrNull()
            ?: "Unknown"
        val address = getAddressFromJob(job)
        // Any of these four terminal states, in any letter case, marks the job finished; every
        // other value, including "Unknown", leaves it active.
        val historical = status.equals("Delivered", ignoreCase = true) ||
            status.equals("Cancelled", ignoreCase = true) ||
            status.equals("NotDelivered", ignoreCase = true) ||
            status.equals("Failed", ignoreCase = true)

        val (lat, lon) = resolveDestinationCoordinates(job)
        val ref = OrderRefResolver.resolvePrimary(job)
        val activityMs = job.activityEpochMs()
        // This key is matched against printedOrderIds; when the primary ref has no orderId, only
        // the payload's own receipt flag can mark the receipt as printed.
        val orderKey = ref?.orderId?.toString()
        val receiptAlreadyPrinted =
            ReceiptResolver.hasReceiptPrinted(job) ||
                (orderKey != null && printedOrderIds.contains(orderKey))

        // orderLabel prefers the resolver's display label, then the raw orderId, then shortId;
        // liveOrder is used only for the two product line lists.
        return DeliveryJobUi(
            id = id,
            status = status,
            address = address,
            orderLabel = ref?.displayLabel
                ?: job.field("orderId").asStringOrNull()
                ?: job.field("shortId").asStringOrNull(),
            fiscalOrderId = ref?.orderId,
            restaurantId = RestaurantIdResolver.resolve(job),
            fiscalTotalGrosze = OrderTotalResolver.resolveGroszeForFiscalPrepare(job),
            needsReceiptRetry = ReceiptResolver.needsRetryPrepare(job),
            tripId = job.tripRefId(),
            paymentHint = PaymentMethodResolver.resolveFromJob(job),
            paymentDueAmount = PaymentMethodResolver.resolveDueFromJob(job),
            isFinished = historical,
            activityEpochMs = activityMs,
            deliveryTimeEpochMs = promisedDeliveryEpochMs(job),
            deliveryAtExactTime = isDeliveryAtExactTime(job),
            deliveredAtEpochMs = deliveredAtEpochMs(job, status, activityMs),
            customerPhone = resolveCustomerPhone(job),
            navigationLat = lat,
            navigationLon = lon,
            hasReceipt = receiptAlreadyPrinted,
            customerRemarks = CustomerExtrasResolver.remarks(job),
            customerVatId = CustomerExtrasResolver.vatId(job),
            productSummaryLines = OrderItemsSummaryResolver.resolveLines(job, liveOrder),
            productDetailLines = OrderItemsSummaryResolver.resolveDetailLines(job, liveOrder),
        )
    }

    /** Czas zakończenia dostawy z payloadu. */
    fun deliveredAtEpochMs(job: JsonObject, status: String, activityMs: Long): Long? {
        // Only delivered jobs get a time; the candidates are then tried in order: the status
        // object, the deliveryStatus object, completedAt, deliveredAt and, last, the activity
        // time.
        if (!status.equals("Delivered", ignoreCase = true)) return null
        deliveredAtFromStatusObj(job.field("status") as? JsonObject)?.let { return it }
        deliveredAtFromStatusObj(job.field("deliveryStatus") as? JsonObject)?.let { return it }
        listOf("completedAt", "deliveredAt").forEach { key ->
            parseEpochMs(job.field(key))?.let { return it }
        }
        // An activity time of zero or less gives null rather than a zero epoch.
        return activityMs.takeIf { it > 0L }
    }

    private fun deliveredAtFromStatusObj(obj: JsonObject?): Long? {
        obj ?: return null
        val tag = obj.field("tag").asStringOrNull()
        // An object with no tag is still accepted, so an untagged status object can supply
        // completedAt; an object tagged with any other state is skipped.
        if (tag != null && !tag.equals("Delivered", ignoreCase = true)) return null
        val contents = obj.field("contents") as? JsonObject
        // A nested contents.completedAt takes precedence over a completedAt on the object itself.
        parseEpochMs(contents?.get("completedAt"))?.let { return it }
        parseEpochMs(obj["completedAt"])?.let { return it }
        return null
    }

    fun promisedDeliveryEpochMs(job: JsonObject): Long? {
        // The first key whose value parses wins, in this order; the result is null when none
        // parses.
        listOf("deliveryTime", "promisedDeliveryTime", "scheduledDeliveryTime").forEach { key ->
            parseEpochMs(job.field(key))?.let { return it }
        }
        return null
    }

    /** Flaga dostawy na dokładną godzinę z payloadu zlecenia (`deliveryAtExactTime`). */
    fun isDeliveryAtExactTime(job: JsonObject): Boolean {
        // The job's camelCase and snake_case flags are checked before those of the nested order
        // object; the first readable value wins, and a missing flag means false.
        asBooleanOrNull(job.field("deliveryAtExactTime"))?.let { return it }
        asBooleanOrNull(job.field("delivery_at_exact_time"))?.let { return it }
        val order = job.field("order") as? JsonObject
        asBooleanOrNull(order?.field("deliveryAtExactTime"))?.let { return it }
        asBooleanOrNull(order?.field("delivery_at_exact_time"))?.let { return it }
        return false
    }

    /**
     * Arrays and objects give null. A JSON null also gives null, because it has no content, so the
     * caller goes on to its next key.
     */
    private fun asBooleanOrNull(element: JsonElement?): Boolean? {
        if (element !is JsonPrimitive) return null
        element.booleanOrNull?.let { return it }
        element.contentOrNull?.toBooleanStrictOrNull()?.let { return it }
        // Any other non-null content counts as a flag only when it is "1".
        element.contentOrNull?.let { return it == "1" }
        return null
    }

    /** Numer telefonu klienta z payloadu zlecenia (API / destination / order). */
    fun resolveCustomerPhone(job: JsonObject): String? {
        // The destination can sit under either key, but only its object form is searched for a
        // phone. The search order is destination fields, contact.phone, top-level keys, the order
        // object, then each entry of orders in array order.
        val destination = job.field("destination") ?: job.field("destinationAddress")
        if (destination is JsonObject) {
            phoneString(destination["phone"])?.let { return it }
            phoneString(destination["phoneNumber"])?.let { return it }
            phoneString(destination["mobile"])?.let { return it }
            (destination["contact"] as? JsonObject)?.get("phone")?.let { phoneString(it)?.let { p -> return p } }
        }
        phoneString(job["customerPhone"])?.let { return it }
        phoneString(job["phone"])?.let { return it }
        phoneString(job["phoneNumber"])?.let { return it }
        phoneString(job.field("order")?.let { (it as? JsonObject)?.get("customerPhone") })?.let { return it }
        phoneString(job.field("order")?.let { (it as? JsonObject)?.get("phone") })?.let { return it }
        (job.field("orders") as? JsonArray)?.forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            phoneString(o["customerPhone"])?.let { return it }
            phoneString(o["phone"])?.let { return it }
        }
        return null
    }

    private fun phoneString(el: JsonElement?): String? {
        // For an object, "tag" is used only if it contains a digit; otherwise contents, value and
        // number are tried in turn.
        val raw = when (el) {
            is JsonPrimitive -> el.contentOrNull?.trim()
            is JsonObject ->
                el["tag"].asStringOrNull()?.takeIf { tag -> tag.any { it.isDigit() } }
                    ?: el["contents"].asStringOrNull()
                    ?: el["value"].asStringOrNull()
                    ?: el["number"].asStringOrNull()
            else -> null
        } ?: return null
        val trimmed = raw.trim().takeIf { it.isNotEmpty() } ?: return null
        // The filtered string is only tested for a digit, so the value returned keeps its spaces
        // and dashes; " 12-34 " gives "12-34", while "brak" gives null.
        val digitsOnly = trimmed.filter { it.isDigit() || it == '+' }
        return if (digitsOnly.any { it.isDigit() }) trimmed else null
    }

    fun getAddressFromJob(job: JsonObject): String {
        val destination = job.field("destination") ?: job.field("destinationAddress")
        // The city hint comes from the destination object's city or town, then its nested address,
        // then the job itself, then job.address.
        val city = destination?.let { value ->
            when (value) {
                is JsonObject ->
                    cityHint(value)
                        ?: (value["address"] as? JsonObject)?.let { cityHint(it) }
                else -> null
            }
        } ?: cityHint(job) ?: (job["address"] as? JsonObject)?.let { cityHint(it) }

        // A nested destination.address is preferred over the destination object itself; a
        // primitive destination is formatted as a string.
        val structured = when (destination) {
            is JsonObject -> formatAddressFromPayload(destination["address"], city)
                ?: formatAddressFromPayload(destination, city)
            else -> formatAddressFromPayload(destination, city)
        }

        // deliveryAddress is used only when it is a primitive with content; the city suffix is
        // stripped before the lokal form is normalised.
        val addressLine = (job.field("deliveryAddress") as? JsonPrimitive)?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { stripCitySuffix(it, city) }
            ?.let { normalizeLocalUnit(it) }

        // Candidates are tried in this priority order; even the fallback text passes through
        // finalizeAddressForDisplay.
        val raw = structured
            ?: formatAddressFromPayload(job.field("formattedAddress"), city)
            ?: addressLine
            ?: formatAddressFromPayload(job["address"], city)
            ?: formatAddressFromPayload(job["addressText"], city)
            ?: "Adres niedostępny"

        return finalizeAddressForDisplay(raw, city)
    }

    /**
     * Adres do UI: ulica/dom + miasto tylko gdy dowóz poza Hajnówką / Białowieżą.
     */
    private fun finalizeAddressForDisplay(street: String, cityHint: String?): String {
        val withoutLocalHubSuffix = stripLocalHubCitySuffix(street)
        return appendRemoteCityIfNeeded(withoutLocalHubSuffix, cityHint)
    }

    private fun appendRemoteCityIfNeeded(street: String, city: String?): String {
        val cityName = city?.trim()?.takeIf { it.isNotEmpty() } ?: return street
        if (isLocalHubCity(cityName)) return street
        // This check avoids duplicates. With city "Kleszczele", "Lipowa 3, Kleszczele" stays
        // unchanged and "Lipowa 3" becomes "Lipowa 3, Kleszczele"; with city "Hajnówka" the line
        // above already returned "Lipowa 3".
        if (normalizeCityKey(street).contains(normalizeCityKey(cityName))) return street
        return "$street, $cityName"
    }

    private fun stripLocalHubCitySuffix(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return trimmed
        // Only the last comma-separated segment is checked; "Lipowa 3, Hajnówka" becomes "Lipowa
        // 3".
        val suffix = Regex(",\\s*([^,]+)\\s*$").find(trimmed) ?: return trimmed
        val tail = suffix.groupValues[1].trim()
        if (!isLocalHubCity(tail)) return trimmed
        // If removing the city leaves nothing, as with ", Hajnówka", the trimmed input is returned
        // instead of an empty string.
        return trimmed.removeRange(suffix.range).trim().trimEnd(',').ifEmpty { raw.trim() }
    }

    private fun isLocalHubCity(city: String): Boolean =
        normalizeCityKey(city) in LocalHubCities

    /**
     * Case, Polish diacritics and runs of whitespace are folded, so " HAJNÓWKA " and "hajnowka"
     * both give "hajnowka"; lowercasing first means only the lowercase letters need replacing.
     */
    private fun normalizeCityKey(raw: String): String =
        raw.trim()
            .lowercase()
            .replace('ą', 'a')
            .replace('ć', 'c')
            .replace('ę', 'e')
            .replace('ł', 'l')
            .replace('ń', 'n')
            .replace('ó', 'o')
            .replace('ś', 's')
            .replace('ź', 'z')
            .replace('ż', 'z')
            .replace(Regex("\\s+"), " ")

    private fun resolveDestinationCoordinates(job: JsonObject): Pair<Double?, Double?> {
        // The first holder with usable coordinates wins; "address" is consulted last.
        val holders = listOf(
            job.field("destination") as? JsonObject,
            job.field("destinationAddress") as? JsonObject,
            job.field("address") as? JsonObject,
        )
        for (obj in holders) {
            coordinatesFromObject(obj)?.let { return it }
        }
        // Both values are null when no holder has a finite pair.
        return null to null
    }

    private fun coordinatesFromObject(obj: JsonObject?): Pair<Double?, Double?>? {
        obj ?: return null
        // The object's own fields are checked before its coordinates, location and geo children.
        val containers = listOf(
            obj,
            obj.field("coordinates") as? JsonObject,
            obj.field("location") as? JsonObject,
            obj.field("geo") as? JsonObject,
        )
        for (container in containers) {
            container ?: continue
            val lat = container.doubleField("lat") ?: container.doubleField("latitude")
            val lon = container.doubleField("lon")
                ?: container.doubleField("lng")
                ?: container.doubleField("longitude")
            // Both values must come from the same container and be finite; a lat in one container
            // is never paired with a lon from another.
            if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) {
                return lat to lon
            }
        }
        return null
    }

    private fun cityHint(obj: JsonObject): String? =
        obj.stringField("city") ?: obj.stringField("town")

    private fun formatAddressFromPayload(value: JsonElement?, cityHint: String?): String? {
        // Only strings and objects can yield an address; arrays and empty strings give null.
        if (value == null || value is JsonNull) return null
        if (value is JsonPrimitive) {
            val raw = value.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return normalizeLocalUnit(stripCitySuffix(raw, cityHint))
        }
        if (value !is JsonObject) return null

        // The object's own city overrides the passed hint, but only for suffix stripping inside
        // this call.
        val resolvedCity = cityHint(value) ?: cityHint
        // A ready-made line (formattedAddress, fullAddress, line1) takes precedence over street
        // parts; with a postal code, ", 11-111, Kleszczele" is stripped as well as ", Kleszczele".
        val postal = value.stringField("postalCode")

        (value.stringField("formattedAddress")
            ?: value.stringField("fullAddress")
            ?: value.stringField("line1"))
            ?.takeIf { it.isNotBlank() }
            ?.let { return normalizeLocalUnit(stripCitySuffix(it.trim(), resolvedCity, postal)) }

        // streetName is kept separately so it can still serve when "street" is present but blank.
        val streetName = value.stringField("streetName")
        val street = value.stringField("street")
            ?: streetName
        val number = value.stringField("streetNumber")
            ?: value.stringField("number")
            ?: value.stringField("buildingNumber")
        val apartment = value.stringField("apartmentNumber")
            ?: value.stringField("apartment")

        val base = listOfNotNull(street, number)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

        // For example, street "Lipowa", number "3" and apartment "9B" give "Lipowa 3/9B"; an
        // apartment with no street or number is dropped.
        val line = when {
            base.isNotEmpty() && !apartment.isNullOrBlank() -> "$base/${apartment.trim()}"
            base.isNotEmpty() -> base
            else -> streetName?.takeIf { it.isNotBlank() }
        } ?: return null
        return normalizeLocalUnit(line)
    }

    private fun stripCitySuffix(raw: String, city: String?, postal: String? = null): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return trimmed
        val cityName = city?.trim()?.takeIf { it.isNotEmpty() }
        if (cityName != null) {
            val cityPattern = ",\\s*${Regex.escape(cityName)}\\s*$".toRegex(RegexOption.IGNORE_CASE)
            var cleaned = trimmed
            if (!postal.isNullOrBlank()) {
                // The postal-and-city pattern must run before the plain city pattern; otherwise
                // removing the city would leave ", 11-111" at the end.
                val postalCity = ",\\s*${Regex.escape(postal.trim())}\\s*,\\s*${Regex.escape(cityName)}\\s*$"
                    .toRegex(RegexOption.IGNORE_CASE)
                cleaned = cleaned.replace(postalCity, "").trim()
            }
            cleaned = cleaned.replace(cityPattern, "").trim()
            // If the whole string was just the city, the original trimmed text is kept rather than
            // returning an empty string.
            return cleaned.ifEmpty { trimmed }
        }
        return trimmed
    }

    /** Polski „lokal 9B” / „lok. 9B” → „/9B”. */
    private fun normalizeLocalUnit(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return trimmed
        // "Lipowa 3 lokal 9B" and "Lipowa 3 lok.9B" both become "Lipowa 3/9B"; whitespace is
        // required before the word, so a leading "lokal" stays unchanged.
        return trimmed
            .replace(Regex("(?i)\\s+lokal\\s+(\\S+)"), "/$1")
            .replace(Regex("(?i)\\s+lok\\.\\s*(\\S+)"), "/$1")
            .trim()
    }

}

/**
 * This is a plain map lookup: a missing key gives Kotlin null, while an explicit JSON null comes
 * back as JsonNull.
 */
private fun JsonObject.field(name: String): JsonElement? = this[name]
