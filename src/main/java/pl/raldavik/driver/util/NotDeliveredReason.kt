/*
 * Defines the fixed set of reasons a driver can record for a failed delivery. Each reason carries
 * a stable string id used for lookup, a Polish label, the guilty party and the SMS text sent to
 * the customer. Callers list the reasons through all, or turn a stored id back into a reason
 * through fromId.
 */
package pl.raldavik.driver.util

/**
 * Reasons a delivery could not be completed, each with an [id], a label, the
 * guilty party and the SMS text sent to the customer.
 */
enum class NotDeliveredReason(
    val id: String,
    val reasonLabel: String,
    val guilty: String,
    val smsBody: String,
) {
    NO_ANSWER(
        id = "no_answer",
        reasonLabel = "Klient nie odbiera telefonu",
        guilty = "Customer",
        smsBody = "Trattoria Aurora — próbowaliśmy dostarczyć zamówienie, ale nie udało się z Państwem skontaktować. Prosimy o kontakt z restauracją.",
    ),
    WRONG_ADDRESS(
        id = "wrong_address",
        reasonLabel = "Błędny lub niekompletny adres",
        guilty = "Customer",
        smsBody = "Trattoria Aurora — nie udało się znaleźć podanego adresu dostawy. Prosimy o kontakt i potwierdzenie adresu.",
    ),
    NOT_HOME(
        id = "not_home",
        reasonLabel = "Brak klienta pod adresem",
        guilty = "Customer",
        smsBody = "Trattoria Aurora — byliśmy pod wskazanym adresem, ale nikogo nie zastaliśmy. Prosimy o kontakt w celu umówienia ponownej dostawy.",
    ),
    ACCESS_PROBLEM(
        id = "access_problem",
        reasonLabel = "Brak dostępu do budynku / domofon",
        guilty = "Customer",
        smsBody = "Trattoria Aurora — nie udało się dotrzeć do mieszkania (domofon, brama). Prosimy o kontakt.",
    ),
    OTHER(
        id = "other",
        reasonLabel = "Inny powód",
        guilty = "Customer",
        smsBody = "Trattoria Aurora — nie udało się zrealizować dostawy. Prosimy o kontakt z restauracją.",
    );

    companion object {
        /**
         * Holds the same entries in declaration order, so any list built from it shows NO_ANSWER
         * first and OTHER last.
         */
        val all: List<NotDeliveredReason> = entries

        /**
         * Only the argument is trimmed, so " no_answer " matches NO_ANSWER. An id that matches no
         * entry yields null rather than falling back to OTHER, and the lookup scans the entries
         * one by one.
         */
        fun fromId(id: String): NotDeliveredReason? = entries.find { it.id == id.trim() }
    }
}
