/*
 * Immutable state for the driver screens. Every field has a default, so DriverUiState() is a valid
 * starting value and updates are made with copy. Both maps are keyed by string and start empty.
 */
package pl.raldavik.driver.ui

import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.data.raldavik.DriverAddressTipDto

data class DriverUiState(
    val loggedOut: Boolean = false,
    val showFiscalSettings: Boolean = false,
    val accountId: Long = 0L,
    val fiscalPosnetIp: String? = null,
    val session: SessionSnapshot = SessionSnapshot(),
    val loginError: String? = null,
    val busy: Boolean = false,
    val busyLabel: String? = null,
    val shiftMessage: String? = null,
    val tipsByAddress: Map<String, List<DriverAddressTipDto>> = emptyMap(),
    val tipMessage: String? = null,
    val tipBusy: Boolean = false,
    val navOverrides: Map<String, Pair<Double, Double>> = emptyMap(),
)
