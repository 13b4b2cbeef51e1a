/*
 * Wraps a Material Card in a shadow modifier tinted with the theme's ambient shadow colour for
 * both ambient and spot light, then lays the content out in a padded column.
 */
package pl.raldavik.driver.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import pl.raldavik.driver.ui.theme.DriverCardPadding
import pl.raldavik.driver.ui.theme.DriverCardRadius
import pl.raldavik.driver.ui.theme.driverAmbientShadow
import pl.raldavik.driver.ui.theme.driverCardColors
import pl.raldavik.driver.ui.theme.driverCardElevation
import pl.raldavik.driver.ui.theme.driverCardShadowElevation

/** Karta na powierzchni: miękki cień ambient zamiast elewacji Material. */
@Composable
fun DriverSurfaceCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(DriverCardPadding),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow and the card use the same shape, so the shadow outline follows the card's rounded
    // corners.
    val shape = RoundedCornerShape(DriverCardRadius)
    Card(
        modifier = modifier.shadow(
            elevation = driverCardShadowElevation(),
            shape = shape,
            ambientColor = driverAmbientShadow(),
            spotColor = driverAmbientShadow(),
        ),
        shape = shape,
        colors = driverCardColors(),
        elevation = driverCardElevation(true),
    ) {
        // The padding sits inside the card; passing PaddingValues(0.dp) lets the content reach the
        // card's edges.
        Column(Modifier.padding(contentPadding), content = content)
    }
}
