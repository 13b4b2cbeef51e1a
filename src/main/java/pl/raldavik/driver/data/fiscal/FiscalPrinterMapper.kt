/*
 * Turns printer JSON from RPC listings, add-printer responses and live updates into
 * FiscalPrinterUi values, and picks fiscal printers out of them. Parsing accepts several shapes:
 * arrays are searched under printers, contents and result keys with tag/contents wrappers
 * unwrapped, and each field is read first from the printer object and then from its wrapper, under
 * several alternative keys. A printer counts as fiscal through keyword vetoes, then
 * name/kind/model keywords, then type markers and boolean flags. Fiscal printers with no address
 * get DEFAULT_POSNET_NETWORK_IP. Lookups match by normalized IP with a fallback to the generated
 * name, and mergeLists lays live data over the RPC list; the object keeps no state between calls.
 */
package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object FiscalPrinterMapper {
    /**
     * Falls back to the default address only for fiscal printers, so a blank address on a
     * non-fiscal printer yields null rather than the default.
     */
    fun displayNetworkAddress(printer: FiscalPrinterUi): String? =
        printer.networkAddress?.takeIf { it.isNotBlank() } ?: if (printer.isFiscal) DEFAULT_POSNET_NETWORK_IP else null

    /**
     * Only trims and lowercases, with no format check; for example "  ABC " becomes "abc", and
     * blank or null input becomes null.
     */
    fun normalizeIp(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        return trimmed.takeIf { it.isNotEmpty() }?.lowercase()
    }

    /**
     * Two missing or blank values never match each other, so null versus null is false.
     */
    fun ipsMatch(left: String?, right: String?): Boolean {
        val a = normalizeIp(left) ?: return false
        val b = normalizeIp(right) ?: return false
        return a == b
    }

    /**
     * Checks the stored address and also the displayed one, so searching for
     * DEFAULT_POSNET_NETWORK_IP finds a fiscal printer whose own address is blank.
     */
    fun findFiscalByIp(printers: List<FiscalPrinterUi>, ip: String): FiscalPrinterUi? {
        val normalized = normalizeIp(ip) ?: return null
        return fiscalOnly(printers).firstOrNull { printer ->
            ipsMatch(printer.networkAddress, normalized) ||
                ipsMatch(displayNetworkAddress(printer), normalized)
        }
    }

    /**
     * The name fallback compares trimmed, lowercased names against the name
     * FiscalAddPrinterPayload.networkPosnetName builds for the trimmed IP, so the match does not
     * depend on case.
     */
    fun findFiscalByIpOrName(printers: List<FiscalPrinterUi>, ip: String): FiscalPrinterUi? {
        findFiscalByIp(printers, ip)?.let { return it }
        val expectedName = FiscalAddPrinterPayload.networkPosnetName(ip.trim()).lowercase()
        return fiscalOnly(printers).firstOrNull { printer ->
            printer.name.trim().lowercase() == expectedName
        }
    }

    /**
     * Unlike the fiscal-only lookups, this searches every parsed printer, including non-fiscal
     * ones. It matches by address, displayed address or generated name, and the first hit wins.
     */
    fun findPrinterByIpRelaxed(body: JsonElement?, accountId: Long, ip: String): FiscalPrinterUi? {
        val normalizedIp = normalizeIp(ip) ?: return null
        val expectedName = FiscalAddPrinterPayload.networkPosnetName(ip.trim()).lowercase()
        return fromRpcBody(body, accountId).firstOrNull { printer ->
            ipsMatch(printer.networkAddress, normalizedIp) ||
                ipsMatch(displayNetworkAddress(printer), normalizedIp) ||
                printer.name.trim().lowercase() == expectedName
        }?.let { matched ->
            if (matched.isFiscal) {
                matched
            } else {
                // A non-fiscal match is promoted to fiscal, and a missing address is filled with
                // the normalized search IP, so the caller can treat it as a reachable fiscal
                // printer.
                matched.copy(
                    isFiscal = true,
                    networkAddress = matched.networkAddress ?: normalizedIp,
                    remoteEligible = true,
                    statusLabel = statusLabel(isFiscal = true, ipConfigured = true),
                )
            }
        }
    }

    /** Wyciąga id drukarki z odpowiedzi na dodanie drukarki. */
    fun extractPrinterIdFromAddResponse(body: JsonElement?): Long? {
        // The id is read only from the top-level result member; a body without result yields null.
        val root = body as? JsonObject ?: return null
        val result = root["result"] ?: return null
        return extractPrinterIdFromResultElement(result)
    }

    /**
     * Accepts ids only above zero. A primitive is read from its text first and then as a number,
     * so "17" or 17 gives 17, while "0" or a non-numeric value gives null.
     */
    private fun extractPrinterIdFromResultElement(result: JsonElement): Long? {
        when (result) {
            is JsonPrimitive -> {
                result.contentOrNull?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
                return result.longOrNull?.takeIf { it > 0L }
            }
            is JsonObject -> {
                // Tries, in order: the unwrapped object, its nested printer, the raw object, the
                // raw nested printer, and finally a primitive contents value. The first positive
                // id found is returned.
                val tagged = unwrapTagged(result)
                printerIdFromObject(tagged)?.let { return it }
                (tagged["printer"] as? JsonObject)?.let { printerIdFromObject(it)?.let { id -> return id } }
                printerIdFromObject(result)?.let { return it }
                (result["printer"] as? JsonObject)?.let { nested ->
                    printerIdFromObject(nested)?.let { return it }
                }
                result["contents"]?.let { contents ->
                    if (contents is JsonPrimitive) {
                        contents.contentOrNull?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
                    }
                }
            }
            else -> Unit
        }
        return null
    }

    fun printerFromAddResponse(
        body: JsonElement?,
        accountId: Long,
        ip: String,
    ): FiscalPrinterUi? {
        // An id is required first. A result given as a bare primitive still yields null here,
        // because the object cast below fails.
        val printerId = extractPrinterIdFromAddResponse(body) ?: return null
        val root = body as? JsonObject ?: return null
        val result = root["result"] as? JsonObject ?: return null
        val tagged = unwrapTagged(result)

        val printerNested = tagged["printer"] as? JsonObject
        // Uses the nested printer when one is present; otherwise the unwrapped result is parsed
        // only if it has an id or host key.
        val parsed = printerNested ?: tagged.takeIf { it.containsKey("id") || it.containsKey("host") }
        if (parsed != null) {
            // The parsed object is passed as both source and wrapper, so every lookup reads the
            // same object twice.
            parseOne(parsed, parsed, accountId)?.let { return it }
        }

        // Without a parseable printer object, this builds a minimal fiscal POSNET entry from the
        // extracted id. The name is derived from the IP, and DEFAULT_POSNET_NETWORK_IP is used
        // when the IP is blank.
        val normalizedIp = normalizeIp(ip) ?: DEFAULT_POSNET_NETWORK_IP
        return FiscalPrinterUi(
            id = printerId,
            accountId = accountId,
            name = FiscalAddPrinterPayload.networkPosnetName(normalizedIp),
            kind = "POSNET",
            model = "Posnet",
            isFiscal = true,
            networkAddress = normalizedIp,
            hasVenueClaim = false,
            operatedTerminalId = null,
            remoteEligible = false,
            statusLabel = statusLabel(isFiscal = true, ipConfigured = true),
        )
    }

    /**
     * The id key is preferred; printerId is read only when id is missing or not numeric.
     */
    private fun printerIdFromObject(obj: JsonObject): Long? =
        longField(obj, "id") ?: longField(obj, "printerId")

    /**
     * Candidate arrays are tried in the order collectPrinterArrays finds them. The first one that
     * yields at least one parsed printer wins, and later arrays are ignored even if they hold
     * more.
     */
    fun fromRpcBody(body: JsonElement?, accountId: Long): List<FiscalPrinterUi> {
        val root = body as? JsonObject ?: return emptyList()
        for (array in collectPrinterArrays(root)) {
            val parsed = parseArray(array, accountId)
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    fun fromRpcBodyFiscalOnly(body: JsonElement?, accountId: Long): List<FiscalPrinterUi> =
        fiscalOnly(fromRpcBody(body, accountId))

    fun fiscalOnly(printers: List<FiscalPrinterUi>): List<FiscalPrinterUi> =
        printers.filter { it.isFiscal }

    /**
     * Precedence: a match by IP or generated name, then a match by id (only when preferredId is
     * positive), then the first fiscal printer. Returns null only when there is no fiscal printer
     * at all.
     */
    fun singleFiscalPrinter(
        printers: List<FiscalPrinterUi>,
        preferredIp: String? = null,
        preferredId: Long = 0L,
    ): FiscalPrinterUi? {
        val fiscal = fiscalOnly(printers)
        if (fiscal.isEmpty()) return null
        preferredIp?.let { ip ->
            findFiscalByIpOrName(fiscal, ip)?.let { return it }
        }
        if (preferredId > 0L) {
            fiscal.firstOrNull { it.id == preferredId }?.let { return it }
        }
        return fiscal.firstOrNull()
    }

    /** Parsuje obiekt drukarki z aktualizacji na żywo. */
    fun fromLiveObject(obj: JsonObject, accountId: Long): FiscalPrinterUi? {
        // When there is no nested printer object, the update itself is parsed as the printer and
        // also serves as its own wrapper.
        val printerObj = obj["printer"] as? JsonObject ?: obj
        return parseOne(printerObj, obj, accountId)
    }

    /** Łączy listę z RPC z danymi na żywo — dane na żywo nadpisują IP i terminal obsługujący. */
    fun mergeLists(
        rpc: List<FiscalPrinterUi>,
        live: List<FiscalPrinterUi>,
    ): List<FiscalPrinterUi> {
        // With no live data, RPC entries come back unchanged apart from the fiscal filter, so
        // their remoteEligible and statusLabel values are not recomputed.
        if (live.isEmpty()) return fiscalOnly(rpc)
        // If live contains duplicate ids, the last one wins for this overlay. The append loop
        // below can still add an earlier duplicate only when its id is absent from the RPC list.
        val liveById = live.associateBy { it.id }
        val merged = rpc.map { printer ->
            val fromLive = liveById[printer.id]
            if (fromLive != null) {
                // A live address replaces the RPC one, and a null live address keeps the RPC
                // value. The venue claim is ORed, so a claim is kept even when live data lacks it,
                // and the status is recomputed from the final address.
                val networkAddress = fromLive.networkAddress ?: printer.networkAddress
                printer.copy(
                    networkAddress = networkAddress,
                    hasVenueClaim = fromLive.hasVenueClaim || printer.hasVenueClaim,
                    operatedTerminalId = fromLive.operatedTerminalId ?: printer.operatedTerminalId,
                    remoteEligible = printer.isFiscal,
                    statusLabel = statusLabel(printer.isFiscal, !networkAddress.isNullOrBlank()),
                )
            } else {
                printer.copy(
                    remoteEligible = printer.isFiscal,
                    statusLabel = statusLabel(printer.isFiscal, !printer.networkAddress.isNullOrBlank()),
                )
            }
        }.toMutableList()
        // Printers seen only in live data are appended as they arrived, without recomputing their
        // labels.
        for (livePrinter in live) {
            if (merged.none { it.id == livePrinter.id }) merged.add(livePrinter)
        }
        // Sorting by lowercased name happens before the fiscal filter, so the result is fiscal
        // printers in case-insensitive name order.
        return fiscalOnly(merged.sortedBy { it.name.lowercase() })
    }

    /**
     * Order matters, because fromRpcBody takes the first array that parses. Arrays from the root
     * and its nested contents come first, then those under result, which is unwrapped when tagged,
     * or result itself when it is an array.
     */
    private fun collectPrinterArrays(root: JsonObject): List<JsonArray> {
        val arrays = mutableListOf<JsonArray>()
        collectFromObject(arrays, root)
        val result = root["result"]
        when (result) {
            is JsonObject -> collectFromObject(arrays, unwrapTagged(result))
            is JsonArray -> addPrinterArray(arrays, result)
            else -> Unit
        }
        return arrays
    }

    private fun addPrinterArray(arrays: MutableList<JsonArray>, element: JsonElement?) {
        val arr = element as? JsonArray ?: return
        if (arr.isNotEmpty()) arrays.add(arr)
    }

    /**
     * Recurses through chains of contents objects, adding each level's printers array before the
     * next level's. An array-valued contents is taken as a printer array directly, and empty
     * arrays are skipped.
     */
    private fun collectFromObject(arrays: MutableList<JsonArray>, obj: JsonObject?) {
        if (obj == null) return
        addPrinterArray(arrays, obj["printers"])
        when (val contents = obj["contents"]) {
            is JsonObject -> {
                addPrinterArray(arrays, contents["printers"])
                collectFromObject(arrays, contents)
            }
            is JsonArray -> addPrinterArray(arrays, contents)
            else -> Unit
        }
    }

    /** Dla obiektów z polem `tag` zwraca obiekt z `contents`, jeśli nim jest. */
    private fun unwrapTagged(result: JsonObject): JsonObject {
        // For example, a result with a tag key and an object under contents returns that inner
        // object. Without a tag key, or when contents is not an object, the input is returned
        // unchanged.
        if (result["tag"] != null) {
            (result["contents"] as? JsonObject)?.let { return it }
        }
        return result
    }

    private fun parseArray(arr: JsonArray, accountId: Long): List<FiscalPrinterUi> {
        val out = mutableListOf<FiscalPrinterUi>()
        for (element in arr) {
            val wrapper = element as? JsonObject ?: continue
            // Each element may be a wrapper holding a printer object or the printer itself.
            // Non-object elements and entries with no id are dropped.
            val printerObj = wrapper["printer"] as? JsonObject ?: wrapper
            parseOne(printerObj, wrapper, accountId)?.let { out.add(it) }
        }
        return out
    }

    private fun parseOne(
        source: JsonObject,
        wrapper: JsonObject,
        accountId: Long,
    ): FiscalPrinterUi? {
        // An entry without a numeric id under any of these four lookups is rejected by returning
        // null.
        val id = longField(source, "id")
            ?: longField(source, "printerId")
            ?: longField(wrapper, "id")
            ?: longField(wrapper, "printerId")
            ?: return null

        // Falls back to the caller's accountId only when neither object carries its own.
        val resolvedAccountId = longField(source, "accountId")
            ?: longField(wrapper, "accountId")
            ?: accountId

        // The last fallback builds a name from the id, so name is never null; for example, id 5
        // gives "Drukarka #5".
        val name = stringField(source, "name")
            ?: stringField(source, "label")
            ?: stringField(wrapper, "name")
            ?: "Drukarka #$id"

        val kind = printerKind(source, wrapper)
        val model = stringField(source, "model") ?: stringField(wrapper, "model")
        val networkAddress = networkAddress(source, wrapper)
        val isFiscal = isFiscalPrinter(source, wrapper, name, kind, model, networkAddress)
        // The fiscal decision sees the raw address, and the default is filled in only afterwards,
        // so the default never influences the classification.
        val resolvedAddress = networkAddress ?: if (isFiscal) DEFAULT_POSNET_NETWORK_IP else null
        val hasVenueClaim = hasVenueClaim(source, wrapper)
        val operatedTerminalId = operatedTerminalId(source, wrapper)

        return FiscalPrinterUi(
            id = id,
            accountId = resolvedAccountId,
            name = name,
            kind = kind,
            model = model,
            isFiscal = isFiscal,
            networkAddress = resolvedAddress,
            hasVenueClaim = hasVenueClaim,
            operatedTerminalId = operatedTerminalId,
            remoteEligible = isFiscal,
            statusLabel = statusLabel(isFiscal, resolvedAddress != null),
        )
    }

    /**
     * Tag-derived kinds outrank the plain type and kind fields. On the wrapper, only its tag and
     * type are consulted.
     */
    private fun printerKind(source: JsonObject, wrapper: JsonObject): String? =
        taggedKind(source)
            ?: taggedKind(wrapper)
            ?: stringField(source, "type")
            ?: stringField(source, "kind")
            ?: stringField(wrapper, "type")

    /**
     * For tag "A" with contents {"tag":"B"}, this returns "B"; with a primitive contents "C", it
     * returns "C". It falls back to "A" when contents is absent, null or has no inner tag. Without
     * a tag, it returns null.
     */
    private fun taggedKind(obj: JsonObject): String? {
        val tag = stringField(obj, "tag") ?: return null
        val contents = obj["contents"]
        return when (contents) {
            is JsonObject -> stringField(contents, "tag")
            is JsonPrimitive -> contents.contentOrNull
            else -> tag
        } ?: tag
    }

    /**
     * The source is searched fully, including its info and printerInfo objects, before the wrapper
     * is examined at all.
     */
    private fun networkAddress(source: JsonObject, wrapper: JsonObject): String? {
        listOf(source, wrapper).forEach { obj ->
            hostFromObject(obj)?.let { return it }
            (obj["info"] as? JsonObject)?.let { info -> hostFromPrinterInfo(info)?.let { return it } }
            (obj["printerInfo"] as? JsonObject)?.let { info -> hostFromPrinterInfo(info)?.let { return it } }
        }
        return null
    }

    private fun hostFromPrinterInfo(info: JsonObject): String? =
        hostFromObject(info)
            ?: hostFromObject(unwrapTagged(info))
            ?: (info["contents"] as? JsonObject)?.let { hostFromObject(it) }

    /**
     * Direct keys are tried first, then host/ip under network, then under connection, then
     * host/ip/address under contents; the first non-blank value wins.
     */
    private fun hostFromObject(obj: JsonObject): String? =
        stringField(obj, "host")
            ?: stringField(obj, "ip")
            ?: stringField(obj, "address")
            ?: stringField(obj, "hostname")
            ?: stringField(obj, "networkAddress")
            ?: (obj["network"] as? JsonObject)?.let { stringField(it, "host") }
            ?: (obj["network"] as? JsonObject)?.let { stringField(it, "ip") }
            ?: (obj["connection"] as? JsonObject)?.let { stringField(it, "host") }
            ?: (obj["connection"] as? JsonObject)?.let { stringField(it, "ip") }
            ?: (obj["contents"] as? JsonObject)?.let { stringField(it, "host") }
            ?: (obj["contents"] as? JsonObject)?.let { stringField(it, "ip") }
            ?: (obj["contents"] as? JsonObject)?.let { stringField(it, "address") }

    private fun isFiscalPrinter(
        source: JsonObject,
        wrapper: JsonObject,
        name: String?,
        kind: String?,
        model: String?,
        networkAddress: String?,
    ): Boolean {
        // Vetoes run first, so a name containing both "posnet" and "bon" is classified as
        // non-fiscal.
        if (isExplicitlyNonFiscal(source, wrapper, name, kind, model)) return false

        // Name, kind and model are joined with spaces and lowercased, then checked for the
        // keywords.
        val fingerprint = listOfNotNull(name, kind, model).joinToString(" ").lowercase()
        when {
            fingerprint.contains("posnet") -> return true
            fingerprint.contains("fisk") || fingerprint.contains("fiscal") -> return true
        }

        // A type marker alone qualifies here only when an address was found. The loop below then
        // accepts any marker found in the tag fields of either object, or an explicit true flag.
        if (networkAddress != null && hasPosnetTypeMarker(source, wrapper)) return true

        listOf(source, wrapper).forEach { obj ->
            val tags = listOf(
                stringField(obj, "printerType"),
                stringField(obj, "type"),
                stringField(obj, "tag"),
                taggedKind(obj),
                (obj["info"] as? JsonObject)?.let { stringField(it, "tag") },
                (obj["printerInfo"] as? JsonObject)?.let { stringField(it, "tag") },
            )
            if (tags.any { isPosnetTypeMarker(it) }) return true
            if (isTrueFlag(obj, "isFiscal") || isTrueFlag(obj, "fiscal")) return true
        }
        return false
    }

    /**
     * Only the exact text true counts, whether it is a JSON boolean or the string "true"; "TRUE",
     * "1" and "yes" are rejected.
     */
    private fun isTrueFlag(obj: JsonObject, key: String): Boolean {
        val primitive = obj[key] as? JsonPrimitive ?: return false
        val raw = primitive.contentOrNull ?: return false
        return raw.toBooleanStrictOrNull() == true
    }

    private fun hasPosnetTypeMarker(source: JsonObject, wrapper: JsonObject): Boolean =
        listOf(source, wrapper).any { obj ->
            sequenceOf(
                stringField(obj, "printerType"),
                stringField(obj, "type"),
                stringField(obj, "tag"),
                taggedKind(obj),
            ).any { isPosnetTypeMarker(it) }
        }

    /**
     * "fiscal" must match exactly after trimming and lowercasing, while "posnet" and "fisk" match
     * anywhere in the value.
     */
    private fun isPosnetTypeMarker(value: String?): Boolean {
        val normalized = value?.lowercase()?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        return normalized.contains("posnet") ||
            normalized == "fiscal" ||
            normalized.contains("fisk")
    }

    private fun isExplicitlyNonFiscal(
        source: JsonObject,
        wrapper: JsonObject,
        name: String?,
        kind: String?,
        model: String?,
    ): Boolean {
        // Two veto passes: first the name/kind/model fingerprint, then the tag, type, kind and
        // printerType fields of each object. The second pass uses its own, wider keyword list.
        val fingerprint = listOfNotNull(name, kind, model).joinToString(" ").lowercase()
        if (fingerprint.contains("bon") ||
            fingerprint.contains("kuchn") ||
            fingerprint.contains("kitchen") ||
            fingerprint.contains("kds") ||
            fingerprint.contains("voucher")
        ) {
            return true
        }
        listOf(source, wrapper).forEach { obj ->
            val tagged = listOfNotNull(
                stringField(obj, "tag"),
                stringField(obj, "type"),
                stringField(obj, "kind"),
                stringField(obj, "printerType"),
                taggedKind(obj),
            ).joinToString(" ").lowercase()
            if (tagged.contains("bon") ||
                tagged.contains("kitchen") ||
                tagged.contains("kds") ||
                tagged.contains("cloudprint") ||
                tagged.contains("wkf") ||
                tagged.contains("epson") ||
                tagged.contains("star") ||
                tagged.contains("sunmi")
            ) {
                return true
            }
        }
        return false
    }

    /**
     * A claim comes from a true operatedByThisTerminal flag, a positive terminal id, or any
     * non-blank operatedBy string, in either object.
     */
    private fun hasVenueClaim(source: JsonObject, wrapper: JsonObject): Boolean =
        listOf(source, wrapper).any { obj ->
            isTrueFlag(obj, "operatedByThisTerminal") ||
                operatedTerminalId(obj, obj) != null ||
                stringField(obj, "operatedBy") != null
        }

    /**
     * The source is checked before the wrapper, and the first id found is kept even if it is not
     * positive. That value is then discarded, so a source id of 0 yields null rather than the
     * wrapper's id.
     */
    private fun operatedTerminalId(source: JsonObject, wrapper: JsonObject): Long? =
        listOf(source, wrapper).firstNotNullOfOrNull { obj ->
            longField(obj, "operatedByTerminalId")
                ?: longField(obj, "terminalId")
                ?: (obj["operatedBy"] as? JsonObject)?.let { longField(it, "terminalId") }
                ?: (obj["operatedBy"] as? JsonObject)?.let { longField(it, "id") }
        }?.takeIf { it > 0 }

    /**
     * Non-fiscal status wins over address state, so a non-fiscal printer always gets the first
     * label, whatever its address.
     */
    fun statusLabel(isFiscal: Boolean, ipConfigured: Boolean): String =
        when {
            !isFiscal -> "Niefiskalna"
            ipConfigured -> "Skonfigurowana (IP)"
            else -> "Brak IP"
        }

    /**
     * Accepts string, number or boolean primitives as text; blank values and JSON null give null.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Reads the primitive's text first, so quoted numbers such as "42" are accepted as well as 42.
     * Fractional or non-numeric values give null.
     */
    private fun longField(obj: JsonObject, key: String): Long? {
        val primitive = obj[key] as? JsonPrimitive ?: return null
        primitive.contentOrNull?.toLongOrNull()?.let { return it }
        return primitive.longOrNull
    }

    /**
     * Used as the assumed address for fiscal printers that report none, and when an add response
     * comes with a blank IP.
     */
    const val DEFAULT_POSNET_NETWORK_IP: String = "192.168.1.30"
}
