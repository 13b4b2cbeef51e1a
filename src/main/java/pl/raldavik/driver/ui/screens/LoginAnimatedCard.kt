package pl.raldavik.driver.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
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
internal class LoginAnimatedCard(
    private val vm: DriverViewModel,
    private val authCode: MutableState<String>,
    private val busy: State<Boolean>,
    private val hint: State<String?>,
    private val error: State<String?>,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    /**
     * The AnimatedVisibilityScope receiver is not used; this class only satisfies the content type
     * AnimatedVisibility expects.
     */
    @Composable
    override fun invoke(animScope: AnimatedVisibilityScope) {
        // The form column receives the same state holders, so typing and busy or error changes
        // reach it without this card holding any state of its own.
        DriverSurfaceCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(20.dp),
            content = LoginFormColumn(vm, authCode, busy, hint, error),
        )
    }
}
