package pl.raldavik.driver.data.model

/**
 * Stan postępu w kolejce fiskalnej (pasek postępu + etykieta).
 *
 * @param stage Etap operacji (domyślnie prepare).
 * @param logs Linie logu.
 */
data class FiscalProgress(
    val current: Int,
    val total: Int,
    val label: String,
    val stage: String = "prepare",
    val logs: List<String> = emptyList(),
    /** Czy stan czeka na zamknięcie przez użytkownika. */
    val awaitingDismiss: Boolean = false,
)
