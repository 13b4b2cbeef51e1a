package pl.raldavik.driver.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Brand ────────────────────────────────────────────────────────────────
val RaldavikRed = Color(0xFFC41E3A)

/**
 * Used as secondary and as the onBackground and onSurface colour in DriverTheme, and as the
 * default text colour of most typography styles.
 */
val RaldavikDark = Color(0xFF1B1543)

/** Głębszy odcień dla gradientów (logowanie, topbar). */
val RaldavikDarkDeep = Color(0xFF120E2E)

/** Tło body, środek gradientu strony. */
val RaldavikBackground = Color(0xFFF7F5F2)

/** Stonowana szarość secondary/placeholder (nie #000). */
val RaldavikMuted = Color(0xFF6B6578)

/** Strokes / separators / divider. */
val RaldavikBorder = Color(0xFFE5E1DC)
/**
 * Pale tint of the brand red for selected rows.
 */
val RaldavikSelectedBg = Color(0xFFFCE8EC)
val RaldavikSuccess = Color(0xFF2E7D32)
/**
 * Pale green background for delivered items, paired with RaldavikSuccess.
 */
val RaldavikDeliveredBg = Color(0xFFF1F7F1)
val RaldavikError = Color(0xFFC62828)
/**
 * Orange-tinted background, paired with RaldavikWarning for text or icons.
 */
val RaldavikWarningBg = Color(0xFFFFF3E0)
/** Łagodne tło ostrzeżenia. */
val RaldavikWarningBgSoft = Color(0xFFFFF8E1)
val RaldavikWarning = Color(0xFFE65100)
/**
 * Pale red background, paired with RaldavikError.
 */
val RaldavikErrorBg = Color(0xFFFFEBEE)

/* ── Kaflowe listy ───────────────────────────────────────────────────── */

/** Powierzchnia kafli (pełna szerokość). */
val RaldavikSurfaceElevated = Color(0xFFFFFFFF)

/** Baza cienia ambient (RaldavikDark @ niski alpha). */
val RaldavikShadow = Color(0x1A1B1543)

// ── Wymiary / metryki wspólne ────────────────────────────────────────────
val DriverActionMinHeight = 52.dp
/**
 * Also used as the medium shape in DriverShapes.
 */
val DriverCardRadius = 14.dp
/**
 * Also used as the small shape in DriverShapes.
 */
val DriverButtonRadius = 12.dp
val DriverCardPadding = 14.dp
val DriverListContentPadding = PaddingValues(vertical = 8.dp)
/**
 * Zero radius because list tiles span the full width; rounding would leave gaps at the screen
 * edges.
 */
val DriverListCardShape = RoundedCornerShape(0.dp)
val DriverDrawerWidth = 300.dp
val DriverCardShadowElevation = 8.dp

// ── Animacje (wspólny czas) ───────────────────────────────────────────────
val DriverAnimFastMs = 220
/**
 * Shared durations in milliseconds; the fast one suits small state changes and the medium one
 * larger transitions.
 */
val DriverAnimMediumMs = 320

/**
 * Small and medium reuse the button and card radii, so Material components and custom cards get
 * matching corners.
 */
private val DriverShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(DriverButtonRadius),
    medium = RoundedCornerShape(DriverCardRadius),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Styles without a colour (labelLarge, labelMedium) inherit the content colour of their container,
 * so button and chip labels follow the button colours rather than RaldavikDark.
 */
private val DriverTypography = Typography(
    headlineMedium = TextStyle(
        fontSize = 28.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.Bold,
        color = RaldavikDark,
    ),
    headlineSmall = TextStyle(
        fontSize = 24.sp,
        lineHeight = 30.sp,
        fontWeight = FontWeight.Bold,
        color = RaldavikDark,
    ),
    titleMedium = TextStyle(
        fontSize = 18.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.Bold,
        color = RaldavikDark,
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.SemiBold,
        color = RaldavikDark,
    ),
    /** Primary inside cards. */
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.Normal,
        color = RaldavikDark,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Normal,
        color = RaldavikMuted,
    ),
    /** Meta / kicker / nav inactive. */
    bodySmall = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Normal,
        color = RaldavikMuted,
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    labelMedium = TextStyle(
        fontSize = 13.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
    ),
)

/** Hero / nagłówek grupy zleceń. */
val RaldavikHeroGradient: Brush
    get() = Brush.linearGradient(
        colors = listOf(RaldavikDark, RaldavikRed),
        start = Offset(0f, 0f),
        end = Offset(900f, 400f),
    )

/** Ekran logowania — od najciemniejszego do czerwieni. */
val RaldavikLoginGradient: Brush
    get() = Brush.verticalGradient(
        colors = listOf(RaldavikDarkDeep, RaldavikDark, Color(0xFF2A2158), RaldavikRed),
    )

/** Jednolity topbar ekranów głównych. */
val RaldavikTopBarGradient: Brush
    get() = Brush.horizontalGradient(
        colors = listOf(RaldavikDarkDeep, RaldavikDark, Color(0xFF2A2158)),
    )

/** Wierzchnia warstwa body, rysowana z góry na dół. */
val RaldavikPageWash: Brush
    get() = Brush.verticalGradient(
        colors = listOf(Color(0xFFFFFBFA), RaldavikBackground, Color(0xFFF3EFEB)),
    )

/** CTA strony głównej. */
val RaldavikCtaGradient: Brush
    get() = Brush.horizontalGradient(
        colors = listOf(Color(0xFFB01832), RaldavikRed, Color(0xFFD43A52)),
    )

/**
 * Installs the brand palette, type scale and shapes as MaterialTheme, so anything reading
 * MaterialTheme.colorScheme, typography or shapes inside content gets these values; code outside
 * this wrapper sees Material defaults instead.
 */
@Composable
fun DriverTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden; every other role (tertiary, containers, surfaceVariant and
    // so on) keeps the lightColorScheme default, and there is no dark variant.
    val scheme = lightColorScheme(
        primary = RaldavikRed,
        onPrimary = Color.White,
        secondary = RaldavikDark,
        onSecondary = Color.White,
        background = RaldavikBackground,
        onBackground = RaldavikDark,
        surface = RaldavikSurfaceElevated,
        onSurface = RaldavikDark,
        onSurfaceVariant = RaldavikMuted,
        error = RaldavikError,
        outline = RaldavikBorder,
    )
    // Components that use the shape tokens pick these up, so changing DriverButtonRadius or
    // DriverCardRadius also changes the small and medium shapes.
    MaterialTheme(
        colorScheme = scheme,
        typography = DriverTypography,
        shapes = DriverShapes,
        content = content,
    )
}

/** Kontener kart w kolorze surface. */
@Composable
fun driverCardColors(): CardColors = CardDefaults.cardColors(
    containerColor = MaterialTheme.colorScheme.surface,
)

/** Karty bez elewacji (domyślnej i wciśniętej). */
@Composable
fun driverCardElevation(@Suppress("UNUSED_PARAMETER") use: Boolean): CardElevation =
    CardDefaults.cardElevation(
        defaultElevation = 0.dp,
        pressedElevation = 0.dp,
    )

/**
 * Returned as a function so the shadow tint can be read without a composition; the value is
 * RaldavikDark with alpha 0x1A, about 10% opacity.
 */
fun driverAmbientShadow(): Color = RaldavikShadow

/**
 * Same value as DriverCardShadowElevation, 8.dp.
 */
fun driverCardShadowElevation() = DriverCardShadowElevation

/** Primary — przezroczysty kontener, biały tekst. */
@Composable
fun driverPrimaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = Color.Transparent,
    contentColor = Color.White,
    disabledContainerColor = Color.Transparent,
    disabledContentColor = Color.White.copy(alpha = 0.7f),
)

/**
 * Only the content colour is set; border and container keep the outlinedButtonColors defaults, and
 * the text follows whatever primary the enclosing theme provides.
 */
@Composable
fun driverOutlinedButtonColors(): ButtonColors = ButtonDefaults.outlinedButtonColors(
    contentColor = MaterialTheme.colorScheme.primary,
)

/** Dostępność switchy: wyraźny stan WŁ. i WYŁ. */
@Composable
fun driverSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = RaldavikRed,
    checkedBorderColor = RaldavikRed,
    uncheckedThumbColor = Color.White,
    uncheckedTrackColor = RaldavikBorder,
    uncheckedBorderColor = RaldavikBorder,
)
