/*
 * Builds the JSON request bodies for adding or editing a network Posnet fiscal printer. Every
 * public builder first passes its input through requireHost, which trims it and rejects blank
 * input. The builders then wrap a printerInfo object in one of three shapes: flat, nested under
 * contents, or hybrid, which carries both. The add bodies and the edit body share the name, copies
 * and printerInfo fields, and the edit body also adds printerId. addPrinterVariants returns the
 * hybrid body and then the flat one, and no state is kept between calls.
 */
package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `addPrinter` / edit body builders for network Posnet fiscal printers, plus the variants list
 * ([addPrinterVariants]).
 */
object FiscalAddPrinterPayload {

    const val DEFAULT_COPIES = 1
    /**
     * Fixed port written into every printerInfo shape, because no builder takes a port parameter.
     */
    const val DEFAULT_POSNET_PORT = 6666

    fun networkPosnetName(ip: String): String = "Posnet ${ip.trim()}"

    /**
     * `FiscalNetworkPrinter` with protocol + host + port at the kind level — no nested `contents`.
     */
    fun fiscalNetworkPrinterInfo(host: String): JsonObject {
        // Trims the host and rejects blank input before anything is built, so a caller may pass an
        // untrimmed string.
        val h = requireHost(host)
        return buildJsonObject {
            put("tag", "FiscalNetworkPrinter")
            put("protocol", "Posnet")
            put("port", DEFAULT_POSNET_PORT)
            put("host", h)
        }
    }

    /**
     * Wrapper variant:
     * `FiscalNetworkPrinter: { contents: { protocol, port, host } }`.
     */
    fun fiscalNetworkPrinterInfoNested(host: String): JsonObject {
        val h = requireHost(host)
        return buildJsonObject {
            put("tag", "FiscalNetworkPrinter")
            put(
                "contents",
                buildJsonObject {
                    put("protocol", "Posnet")
                    put("port", DEFAULT_POSNET_PORT)
                    put("host", h)
                },
            )
        }
    }

    /**
     * Hybrid — keeps flat `protocol/port/host` AND adds a nested `contents` mirror.
     */
    fun fiscalNetworkPrinterInfoHybrid(host: String): JsonObject {
        val h = requireHost(host)
        return buildJsonObject {
            put("tag", "FiscalNetworkPrinter")
            put("protocol", "Posnet")
            put("port", DEFAULT_POSNET_PORT)
            put("host", h)
            // The contents mirror holds the same protocol, port and host values as the flat keys
            // above it.
            put(
                "contents",
                buildJsonObject {
                    put("protocol", "Posnet")
                    put("port", DEFAULT_POSNET_PORT)
                    put("host", h)
                },
            )
        }
    }

    fun buildNetworkPosnet(accountId: Long, ip: String): JsonObject {
        // After this trim the host is already clean, so the trims in networkPosnetName and the
        // printerInfo builder change nothing further.
        val h = requireHost(ip)
        return buildJsonObject {
            put("accountId", accountId)
            put("name", networkPosnetName(h))
            put("copies", DEFAULT_COPIES)
            put("printerInfo", fiscalNetworkPrinterInfo(h))
        }
    }

    fun buildNetworkPosnetNestedContents(accountId: Long, ip: String): JsonObject {
        val h = requireHost(ip)
        return buildJsonObject {
            put("accountId", accountId)
            put("name", networkPosnetName(h))
            put("copies", DEFAULT_COPIES)
            put("printerInfo", fiscalNetworkPrinterInfoNested(h))
        }
    }

    fun buildNetworkPosnetHybrid(accountId: Long, ip: String): JsonObject {
        val h = requireHost(ip)
        return buildJsonObject {
            put("accountId", accountId)
            put("name", networkPosnetName(h))
            put("copies", DEFAULT_COPIES)
            put("printerInfo", fiscalNetworkPrinterInfoHybrid(h))
        }
    }

    fun buildEditNetworkPosnet(accountId: Long, printerId: Long, ip: String): JsonObject {
        val h = requireHost(ip)
        return buildJsonObject {
            put("accountId", accountId)
            put("printerId", printerId)
            put("name", networkPosnetName(h))
            put("copies", DEFAULT_COPIES)
            // The edit body always uses the hybrid printerInfo shape, whichever shape the add body
            // used.
            put("printerInfo", fiscalNetworkPrinterInfoHybrid(h))
        }
    }

    /** Hybrid body first, then the flat one. */
    fun addPrinterVariants(accountId: Long, ip: String): List<JsonObject> {
        // Validating here makes a blank IP throw before either body is built, so the list has two
        // entries or the call fails.
        val h = requireHost(ip)
        return listOf(
            buildNetworkPosnetHybrid(accountId, h),
            buildNetworkPosnet(accountId, h),
        )
    }

    fun requireHost(ip: String): String {
        val h = ip.trim()
        // Whitespace-only input counts as blank because it was trimmed first. require throws
        // IllegalArgumentException with this message.
        require(h.isNotEmpty()) { "Posnet host/IP must not be blank" }
        return h
    }
}
