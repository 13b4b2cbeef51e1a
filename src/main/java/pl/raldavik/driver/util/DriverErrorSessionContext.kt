package pl.raldavik.driver.util

import pl.raldavik.driver.data.model.ConnectionState

/** Kontekst sesji do zgłoszeń błędów (minimum danych). */
data class DriverErrorSessionContext(
    val staffId: Long? = null,
    val staffName: String? = null,
    val accountId: Long? = null,
    val connection: ConnectionState? = null,
    val onDuty: Boolean? = null,
    val networkOnline: Boolean? = null,
)
