package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pl.raldavik.driver.data.model.SessionSnapshot
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.theme.raldavikTopBarGradient

/** Pasek górny ekranu głównego: przezroczysty [TopAppBar] na tle gradientu. */
internal class HomeTopBarContent(
    private val showSelectionSummaryOverlay: Boolean,
    private val selected: DriverDest,
    private val showSettings: MutableState<Boolean>,
    private val session: State<SessionSnapshot>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val model: DriverViewModel,
    private val networkOnline: State<Boolean>,
) : @Composable () -> Unit {
    /**
     * TopAppBar is experimental in Material 3, so the opt-in is needed for the call below to
     * compile without an error.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        // The gradient is drawn by this Box rather than by the bar, so the bar can stay
        // transparent and the brush still fills the full width behind it.
        Box(
            Modifier
                .fillMaxWidth()
                .background(brush = raldavikTopBarGradient),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both container colours are transparent so the gradient shows through even after
            // content scrolls under the bar; a solid scrolledContainerColor would cover it. Icons
            // and title are white to stay readable on the gradient.
            TopAppBar(
                title = TopBarTitle(
                    showSelectionSummaryOverlay = showSelectionSummaryOverlay,
                    selected = selected,
                    showSettings = showSettings,
                    session = session,
                ),
                navigationIcon = TopBarNavigationIcon(scope, drawerState),
                actions =
                    TopBarActions(
                        model = model,
                        networkOnline = networkOnline,
                        session = session,
                        showSettings = showSettings,
                    ),
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        scrolledContainerColor = Color.Transparent,
                        navigationIconContentColor = Color.White,
                        titleContentColor = Color.White,
                        actionIconContentColor = Color.White,
                    ),
            )
        }
    }
}
