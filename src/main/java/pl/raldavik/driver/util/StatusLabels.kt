/*
 * Maps raw trip, job and payment strings from the API to Polish UI labels, with no shared state.
 * trip and job trim and lowercase the status to find a known key, and otherwise pass the untouched
 * input to humanizeFallback for a readable label. jobDisplayLabel strips separators from the key
 * and returns null for empty, unknown or listed keys before delegating to job. payment turns
 * hyphens and spaces into underscores, tries exact keys, then substring rules, and finally returns
 * the trimmed hint.
 */
package pl.raldavik.driver.util

/**
 * Spójne etykiety API -> Polish UI, wspólne dla list i szczegółów (trip, job, payment).
 */
object StatusLabels {
    fun trip(status: String?): String =
        when (status?.trim()?.lowercase()) {
            "awaiting" -> "Oczekujący"
            "new", "created" -> "Nowy"
            "inprogress", "in_progress" -> "W trasie"
            "finished" -> "Zakończony"
            "completed" -> "Zakończony"
            "canceled", "cancelled" -> "Anulowany"
            "unknown", "" -> "Nieznany"
            null -> "Nieznany"
            else -> humanizeFallback(status!!)
        }

    fun job(status: String?): String =
        when (status?.trim()?.lowercase()) {
            "new" -> "Nowa"
            "awaiting" -> "Oczekująca"
            "indelivery", "in_delivery" -> "W dostawie"
            "delivered" -> "Dostarczona"
            "canceled", "cancelled" -> "Anulowana"
            "notdelivered", "not_delivered" -> "Niedostarczona"
            "failed" -> "Nieudana"
            "unknown", "" -> "Nieznany"
            null -> "Nieznany"
            else -> humanizeFallback(status!!)
        }

    private val redundantJobStatusKeys = setOf(
        "awaiting",
        "indelivery",
        "delivered",
        "new",
        "created",
    )

    /** Etykieta statusu zlecenia do UI — pomija nadmiarowe wartości (np. „Oczekująca”). */
    fun jobDisplayLabel(status: String?): String? {
        val key = normalizedJobStatusKey(status)
        // Separators are removed first, so "in_delivery" and "in-delivery" both become
        // "indelivery" and hit the set check below.
        if (key.isNullOrEmpty() || key == "unknown") return null
        // The prefix test also hides variants such as "awaiting_pickup" (key "awaitingpickup");
        // "cancelled" passes and job gives "Anulowana".
        if (key in redundantJobStatusKeys || key.startsWith("awaiting")) return null
        return job(status)
    }

    private fun normalizedJobStatusKey(status: String?): String? =
        status?.trim()?.lowercase()
            ?.replace("_", "")
            ?.replace("-", "")

    fun payment(hint: String?): String? {
        if (hint.isNullOrBlank()) return null
        // "Credit Card" becomes "credit_card" and "cash-and-card" becomes "cash_and_card", so both
        // reach the exact matches below.
        val t = hint.trim().lowercase().replace('-', '_').replace(' ', '_')
        return when (t) {
            "cash", "gotowka", "gotówka" -> "Gotówka"
            "card", "pos", "terminal", "creditcard", "credit_card", "debitcard", "debit_card" -> "Karta"
            "online", "web", "blik", "paypo", "internet", "card_online", "cardonline" -> "Online"
            "prepaid", "paid", "already_paid", "alreadypaid", "paid_online", "paidonline" -> "Zapłacone"
            "transfer", "wire", "bank_transfer", "banktransfer" -> "Przelew"
            "voucher", "coupon", "gift_card", "giftcard" -> "Voucher"
            "mixed", "split", "cash_and_card", "cashandcard" -> "Mieszana"
            "offline" -> "Offline"
            "cod", "pay_on_delivery", "payment_on_delivery", "paymentondelivery", "payondelivery" -> "Gotówka"
            else -> when {
                // Order decides overlaps: "card_prepaid" gives "Zapłacone" here before the card
                // rule is reached.
                t.contains("prepaid") || t.contains("alreadypaid") || t == "paid" || t.contains("paidonline") -> "Zapłacone"
                t.contains("online") || t.contains("blik") || t.contains("paypo") -> "Online"
                // Checked before the cash-only rule, so "cash_card" gives "Mieszana" rather than
                // "Gotówka".
                t.contains("cash") && t.contains("card") -> "Mieszana"
                t.contains("cash") || t.contains("gotow") -> "Gotówka"
                t.contains("card") || t.contains("terminal") -> "Karta"
                t.contains("transfer") || t.contains("bank") -> "Przelew"
                t.contains("voucher") || t.contains("coupon") -> "Voucher"
                else -> hint.trim()
            }
        }
    }

    private fun humanizeFallback(raw: String): String {
        val spaced = raw.replace('_', ' ')
        // Adds a space only where a lowercase letter is followed by an uppercase one, so
        // all-lowercase input is only capitalised.
        val camel = spaced.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
        val trimmed = camel.trim()
        return trimmed.replaceFirstChar { it.uppercase() }
    }
}
