package pl.raldavik.driver.util

/**
 * Wynik klasyfikacji wyniku mutacji API.
 */
enum class MutationOutcome {
    /** Mutacja zakończona sukcesem. */
    Success,

    /** Idempotencja — backend zwrócił "already*", "finished" itd.; cel już osiągnięty. */
    AlreadyDone,

    /** Network/timeout/5xx — do ponowienia. */
    NetworkRetry,

    /** Business failure (np. validation, forbidden). */
    BusinessFailure,
}
