/*
 * Stand-in for a Posnet fiscal printer (device stand-in): a TCP server on 127.0.0.1 (port 6666 by default,
 * 0 = any free port) speaking the POSNET frame protocol: STX cmd TAB (pp<value> TAB)* # CRC16 ETX, windows-1250,
 * CRC-16/XMODEM over the text between STX and '#'. It checks each frame's CRC (ERR ?5 when wrong), answers every
 * command like the printer (OK frame; `cmd TAB ?nnnn` for a command out of order, a line value other than
 * price × quantity, a total or payment that does not match, or an injected error; ERR ?1 for an unknown command), numbers
 * the receipts and returns the last number as `bn` on scnt, and keeps what it printed so a test or a run can read
 * the receipt back: [receipts] (lines, NIP, discount, payments, total) and [nonFiscalPrints] (form lines).
 */
package stubs.posnet

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToLong

class PosnetPrinterStandIn(private val requestedPort: Int = 6666) : Closeable {

    data class Line(val name: String, val vat: String, val priceGrosze: Long, val quantity: String, val valueGrosze: Long)
    data class Payment(val type: Int, val amountGrosze: Long)
    data class Receipt(
        val number: Long,
        val lines: List<Line>,
        val nip: String?,
        val discountGrosze: Long,
        val discountName: String?,
        val payments: List<Payment>,
        val totalGrosze: Long,
    )

    private class Open {
        val lines = mutableListOf<Line>()
        val payments = mutableListOf<Payment>()
        var nip: String? = null
        var discount = 0L
        var discountName: String? = null
    }

    val receipts = CopyOnWriteArrayList<Receipt>()
    val nonFiscalPrints = CopyOnWriteArrayList<List<String>>()
    /** Every command received, in order (also the rejected ones). */
    val commands = CopyOnWriteArrayList<String>()
    var cancelledReceipts = 0
        private set

    /** The next frame with this command is answered with the printer error code instead of being executed. */
    @Volatile var failNext: Pair<String, Int>? = null

    private val charset = Charset.forName("windows-1250")
    private val TRANSACTION_COMMANDS = setOf("trline", "trnipset", "trdiscntbill", "trpayment", "trend")
    private lateinit var server: ServerSocket
    private var lastReceiptNumber = 0L
    private var open: Open? = null
    private var form: MutableList<String>? = null

    val port: Int get() = server.localPort

    fun start(): PosnetPrinterStandIn {
        server = ServerSocket(requestedPort, 10, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "posnet-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) = socket.use {
        val input = it.getInputStream()
        val out = it.getOutputStream()
        val frame = StringBuilder()
        while (true) {
            val b = runCatching { input.read() }.getOrDefault(-1)
            if (b < 0) break
            frame.append(String(byteArrayOf(b.toByte()), charset))
            if (b == 3) {
                out.write(answer(frame.toString()).toByteArray(charset))
                out.flush()
                frame.setLength(0)
            }
        }
    }

    @Synchronized
    private fun answer(raw: String): String {
        val inner = raw.substringAfter('\u0002', "").removeSuffix("\u0003")
        val hash = inner.lastIndexOf('#')
        if (!raw.contains('\u0002') || hash < 0) return reply("ERR", "?15", "\t")
        val payload = inner.substring(0, hash)
        if (!inner.substring(hash + 1).equals(crc16(payload), ignoreCase = true)) return reply("ERR", "?5", "\t")
        val parts = payload.split('\t').filter { p -> p.isNotEmpty() }
        val cmd = parts.firstOrNull() ?: return reply("ERR", "?6", "\t")
        commands += cmd
        val p = parts.drop(1).associate { f -> f.take(2) to f.drop(2) }
        failNext?.takeIf { it.first == cmd }?.let { (_, code) ->
            failNext = null
            return reply(cmd, "?$code")
        }
        val tr = open
        val error: Int? = when {
            cmd == "trinit" -> if (tr != null || form != null) 2060 else { open = Open(); null }
            cmd == "prncancel" -> { if (tr != null) cancelledReceipts++; open = null; form = null; null }
            cmd == "scnt" -> return reply(cmd, "bn$lastReceiptNumber", "\t")
            cmd == "formstart" -> if (form != null || tr != null) 2506 else { form = mutableListOf(); null }
            cmd == "formline" || cmd == "formend" -> when (val lines = form) {
                null -> 2505
                else -> { if (cmd == "formline") lines += p["s1"].orEmpty() else { nonFiscalPrints += lines.toList(); form = null }; null }
            }
            cmd !in TRANSACTION_COMMANDS -> return reply("ERR", "?1", "\tcm$cmd\t")
            tr == null -> 2060
            cmd == "trline" -> {
                val price = p["pr"]?.toLongOrNull() ?: return reply(cmd, "?2")
                val qty = p["il"] ?: "1"
                val value = (price * (qty.toDoubleOrNull() ?: return reply(cmd, "?3"))).roundToLong()
                if (p["wa"] != null && p["wa"]?.toLongOrNull() != value) return reply(cmd, "?2802")
                tr.lines += Line(p["na"].orEmpty(), p["vt"].orEmpty(), price, qty, value)
                null
            }
            cmd == "trnipset" -> { tr.nip = p["ni"]; null }
            cmd == "trdiscntbill" -> { tr.discount = p["rw"]?.toLongOrNull() ?: 0L; tr.discountName = p["na"]; null }
            cmd == "trpayment" -> { tr.payments += Payment(p["ty"]?.toIntOrNull() ?: 0, p["wa"]?.toLongOrNull() ?: 0L); null }
            else -> { // trend
                val total = p["to"]?.toLongOrNull() ?: -1L
                when {
                    tr.lines.isEmpty() -> 1992
                    total != tr.lines.sumOf { it.valueGrosze } - tr.discount -> 2805
                    tr.payments.sumOf { it.amountGrosze } < total -> 2054
                    else -> {
                        receipts += Receipt(
                            ++lastReceiptNumber, tr.lines.toList(), tr.nip, tr.discount, tr.discountName,
                            tr.payments.toList(), total,
                        )
                        open = null
                        null
                    }
                }
            }
        }
        return if (error == null) reply(cmd) else reply(cmd, "?$error")
    }

    /** OK: `cmd TAB`; command error: `cmd TAB ?nnnn` (no TAB before '#', as the printer sends it). */
    private fun reply(cmd: String, field: String? = null, tail: String = ""): String {
        val payload = "$cmd\t" + (field ?: "") + tail
        return "\u0002$payload#${crc16(payload)}\u0003"
    }

    private fun crc16(text: String): String {
        var crc = 0
        for (byte in text.toByteArray(charset)) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return "%04X".format(crc)
    }
}
