/*
 * Places the login form inside a full-width surface card with 20 dp padding on every side, and
 * passes the view model, the editable auth code and the busy, hint and error states to
 * LoginFormColumn.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverSurfaceCard

/** Karta z formularzem logowania, pokazywana w AnimatedVisibility. */
@Composable
internal fun LoginAnimatedCard(
    vm: DriverViewModel,
    authCode: MutableState<String>,
    busy: State<Boolean>,
    hint: State<String?>,
    error: State<String?>,
) {
        // The card reads none of the states itself; it forwards them unchanged to the form, which
        // reads and writes them.
        DriverSurfaceCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(20.dp),
        ) { LoginFormColumn(vm, authCode, busy, hint, error) }
}
