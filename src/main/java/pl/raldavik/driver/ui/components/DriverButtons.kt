/*
 * Two button wrappers that share the driver minimum height and button corner radius. The primary
 * one paints the CTA gradient as a background beneath a Material Button styled by
 * driverPrimaryButtonColors. The outlined one adds a 1 dp border in the border colour.
 */
package pl.raldavik.driver.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.ui.theme.DriverActionMinHeight
import pl.raldavik.driver.ui.theme.DriverButtonRadius
import pl.raldavik.driver.ui.theme.RaldavikBorder
import pl.raldavik.driver.ui.theme.RaldavikCtaGradient
import pl.raldavik.driver.ui.theme.driverOutlinedButtonColors
import pl.raldavik.driver.ui.theme.driverPrimaryButtonColors

/** Główny przycisk akcji: gradient CTA pod przezroczystym przyciskiem, wygaszony gdy nieaktywny. */
@Composable
fun DriverPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The gradient background and the button use one shape, so the painted gradient follows the
    // button's rounded corners.
    val shape = RoundedCornerShape(DriverButtonRadius)
    // A background modifier does not follow enabled by itself, so the alpha is set explicitly: the
    // gradient is drawn at full strength when enabled and at 0.45 when disabled.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = DriverActionMinHeight)
            .background(RaldavikCtaGradient, shape, alpha = if (enabled) 1f else 0.45f),
        enabled = enabled,
        shape = shape,
        colors = driverPrimaryButtonColors(),
        content = content,
    )
}

/** Drugorzędny przycisk z obramowaniem w kolorze separatora. */
@Composable
fun DriverOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The border keeps the same colour whether or not the button is enabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = DriverActionMinHeight),
        enabled = enabled,
        shape = RoundedCornerShape(DriverButtonRadius),
        colors = driverOutlinedButtonColors(),
        border = BorderStroke(1.dp, RaldavikBorder),
        content = content,
    )
}
