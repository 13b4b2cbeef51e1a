/*
 * Draws a fixed 10 dp circle after any caller modifiers and takes its colour from the theme's
 * success or warning colour, depending on the online flag.
 */
package pl.raldavik.driver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.ui.theme.RaldavikSuccess
import pl.raldavik.driver.ui.theme.RaldavikWarning

/** Kropka stanu połączenia: zielona gdy zsynchronizowano, pomarańczowa w przeciwnym razie. */
@Composable
fun ConnectionStatusDot(
    online: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String,
) {
    // The dot shows no text, so the required contentDescription, set through semantics, is the
    // only thing accessibility services can announce for it.
    Box(
        modifier
            .size(10.dp)
            .background(if (online) RaldavikSuccess else RaldavikWarning, CircleShape)
            .semantics { this.contentDescription = contentDescription },
    )
}
