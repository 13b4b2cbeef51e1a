/*
 * Pairs each completed-orders filter with its Polish label; SecureSessionStore persists constant
 * names.
 */
package pl.raldavik.driver.data.model

enum class CompletedDisplayFilter(val label: String) {
    Today("Tylko dzisiaj"),
    Last12Hours("Ostatnie 12 godzin(y)"),
    Last24Hours("Ostatnie 24 godzin(y)"),
    HideCompleted("Ukryj zakończone i anulowane"),
}
