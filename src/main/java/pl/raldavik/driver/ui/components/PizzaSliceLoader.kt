/*
 * Draws an animated pizza that serves as a loading indicator, and wraps it in two layouts with
 * text. PizzaSliceLoader runs an endless coroutine that adds slices up to eight, bouncing the
 * scale each time, then fades and shrinks the pizza before resetting. This progress lives in
 * Compose state that is read by the Canvas draw block and its graphics layer. The Canvas passes
 * the slice count to drawPizza, which sizes everything from the canvas and draws each slice
 * through drawSliceLayer and drawToppings. PizzaLoadingBlock stacks the loader above a title and
 * an optional subtitle, while PizzaLoadingInline puts it beside a label.
 */
package pl.raldavik.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Eight slices of 45 degrees make 360, so the last slice closes the circle; the start angle of -90
 * puts the first slice at twelve o'clock, because Compose angles grow clockwise from three
 * o'clock.
 */
private const val SLICE_COUNT = 8
private const val SLICE_SWEEP = 45f
private const val START_ANGLE = -90f

private val CrustColor = Color(0xFFD4A574)
private val CrustEdge = Color(0xFFB8895A)
private val SauceColor = Color(0xFFC41E3A)
private val CheeseColor = Color(0xFFF5E6C8)
private val PepperoniColor = Color(0xFFA61E2E)
private val BasilColor = Color(0xFF2F6B3A)
private val ShadowColor = Color(0x33000000)
private val TitleColor = Color(0xFF1A1A1A)
private val SubtitleColor = Color(0xFF666666)

@Composable
fun PizzaSliceLoader(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    // This state is written only by the coroutine below; because the Canvas draw block reads it,
    // every change triggers a redraw.
    var visibleSlices by remember { mutableIntStateOf(0) }
    var cycleAlpha by remember { mutableFloatStateOf(1f) }
    var cycleScale by remember { mutableFloatStateOf(1f) }
    // The bounce value is multiplied into cycleScale inside graphicsLayer, so the two scales
    // combine: 0.88 times 1 gives 0.88 at the start of a bounce.
    val bounce = remember { Animatable(1f) }

    // Adds the slices one by one with a bounce, then fades and shrinks the pizza and starts over.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts the loop once and cancels it when the loader leaves
        // composition, which is the only way it ends.
        while (true) {
            // Resetting here clears the alpha and scale left at 0 and 0.88 by the previous exit.
            cycleAlpha = 1f
            cycleScale = 1f
            visibleSlices = 0

            for (index in 1..SLICE_COUNT) {
                visibleSlices = index
                // Each slice takes about 140 plus 150 ms, so eight slices appear over roughly 2.3
                // seconds.
                bounce.snapTo(0.88f)
                bounce.animateTo(1f, tween(140, easing = FastOutSlowInEasing))
                delay(150)
            }

            delay(420)

            val exitProgress = Animatable(1f)
            // The value runs from 1 to 0, and alpha follows it directly. Scale maps 1 to 1, 0.5 to
            // 0.94 and 0 to 0.88.
            exitProgress.animateTo(0f, tween(320, easing = LinearEasing)) {
                cycleAlpha = value
                cycleScale = 0.88f + value * 0.12f
            }

            // The pizza stays fully transparent for this pause before the count drops to zero.
            delay(180)
        }
    }

    Canvas(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                alpha = cycleAlpha
                // Reading state inside the layer block applies alpha and scale at the layer level,
                // so only the layer has to update.
                scaleX = cycleScale * bounce.value
                scaleY = cycleScale * bounce.value
            },
    ) {
        drawPizza(this, visibleSlices = visibleSlices)
    }
}

@Composable
fun PizzaLoadingBlock(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    size: Dp = 96.dp,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PizzaSliceLoader(size = size)
        Text(title, color = TitleColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // A null, empty or whitespace-only subtitle shows no second line; the check also
        // smart-casts subtitle to non-null.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = SubtitleColor, fontSize = 14.sp)
        }
    }
}

@Composable
fun PizzaLoadingInline(
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        PizzaSliceLoader(size = size)
        Spacer(Modifier.size(12.dp))
        Text(label, color = SubtitleColor, fontSize = 15.sp)
    }
}

private fun drawPizza(
    drawScope: DrawScope,
    visibleSlices: Int,
) {
    // Zero slices draws nothing at all, not even the shadow.
    if (visibleSlices <= 0) return

    // Sizes come from the smaller side so the pizza fits a non-square canvas. For 100 px the
    // radius is 46, the crust width 5.52, the sauce radius about 42.96 and the cheese radius about
    // 39.53.
    val diameter = minOf(drawScope.size.width, drawScope.size.height)
    val cx = drawScope.size.width / 2f
    val cy = drawScope.size.height / 2f
    val radius = diameter * 0.46f

    val crustWidth = radius * 0.12f
    val sauceRadius = radius - crustWidth * 0.55f
    val cheeseRadius = sauceRadius * 0.92f

    // The shadow is drawn first, slightly larger and 3% of the diameter lower, so the slices cover
    // all of it except a rim at the bottom.
    drawScope.drawCircle(
        color = ShadowColor,
        radius = radius * 1.02f,
        center = Offset(cx, cy + diameter * 0.03f),
    )

    // Each layer has a smaller radius than the one before, so crust and sauce stay visible as
    // rings around the cheese.
    for (sliceIndex in 0 until visibleSlices) {
        val startAngle = START_ANGLE + sliceIndex * SLICE_SWEEP

        drawSliceLayer(drawScope, CrustColor, cx, cy, radius, startAngle, SLICE_SWEEP)
        drawSliceLayer(drawScope, SauceColor, cx, cy, sauceRadius, startAngle, SLICE_SWEEP)
        drawSliceLayer(drawScope, CheeseColor, cx, cy, cheeseRadius, startAngle, SLICE_SWEEP)
        drawToppings(drawScope, cx, cy, cheeseRadius, startAngle, SLICE_SWEEP, sliceIndex)

        // This line traces the slice's starting edge from the center out to the crust.
        val edgeAngleRad = Math.toRadians(startAngle.toDouble())
        drawScope.drawLine(
            color = CrustEdge.copy(alpha = 0.55f),
            start = Offset(cx, cy),
            end = Offset(
                cx + cos(edgeAngleRad).toFloat() * radius,
                cy + sin(edgeAngleRad).toFloat() * radius,
            ),
            strokeWidth = diameter * 0.012f,
        )
    }

    // The outline appears only once the circle is complete.
    if (visibleSlices == SLICE_COUNT) {
        drawScope.drawCircle(
            color = CrustEdge.copy(alpha = 0.7f),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = diameter * 0.018f),
        )
    }
}

private fun drawSliceLayer(
    drawScope: DrawScope,
    color: Color,
    cx: Float,
    cy: Float,
    radius: Float,
    startAngle: Float,
    sweep: Float,
) {
    // With useCenter set to true, the arc is filled as a wedge down to the center of its square
    // bounds around cx and cy.
    drawScope.drawArc(
        color = color,
        startAngle = startAngle,
        sweepAngle = sweep,
        useCenter = true,
        topLeft = Offset(cx - radius, cy - radius),
        size = Size(radius * 2f, radius * 2f),
    )
}

private fun drawToppings(
    drawScope: DrawScope,
    cx: Float,
    cy: Float,
    radius: Float,
    startAngle: Float,
    sweep: Float,
    sliceIndex: Int,
) {
    // Toppings are placed by polar offsets from the center; for slice 0 the middle angle is -90 +
    // 22.5 = -67.5 degrees.
    val midAngle = startAngle + sweep / 2f
    val midRad = Math.toRadians(midAngle.toDouble())

    drawScope.drawCircle(
        color = PepperoniColor,
        radius = radius * 0.11f,
        center = Offset(
            cx + cos(midRad).toFloat() * radius * 0.62f,
            cy + sin(midRad).toFloat() * radius * 0.62f,
        ),
    )
    // A smaller translucent dot on the same center is drawn over the main pepperoni.
    drawScope.drawCircle(
        color = PepperoniColor.copy(alpha = 0.35f),
        radius = radius * 0.05f,
        center = Offset(
            cx + cos(midRad).toFloat() * radius * 0.62f,
            cy + sin(midRad).toFloat() * radius * 0.62f,
        ),
    )

    // The second pepperoni sits 28% of the way across the slice, at 0.4 of the cheese radius.
    val leftAngle = startAngle + sweep * 0.28f
    val leftRad = Math.toRadians(leftAngle.toDouble())
    drawScope.drawCircle(
        color = PepperoniColor,
        radius = radius * 0.08f,
        center = Offset(
            cx + cos(leftRad).toFloat() * radius * 0.4f,
            cy + sin(leftRad).toFloat() * radius * 0.4f,
        ),
    )

    // Basil leaf on every other slice, rotated along the slice's middle direction.
    if (sliceIndex % 2 == 0) {
        val rightAngle = startAngle + sweep * 0.72f
        val rightRad = Math.toRadians(rightAngle.toDouble())
        val basilCenter = Offset(
            cx + cos(rightRad).toFloat() * radius * 0.48f,
            cy + sin(rightRad).toFloat() * radius * 0.48f,
        )
        val ctx = drawScope.drawContext
        val layerBounds = ctx.size
        // Saving and restoring keeps the rotation limited to this oval; the finally block also
        // puts back the size captured before the transform.
        ctx.canvas.save()
        try {
            // The oval is twice as wide as it is tall, so rotating it around its own center points
            // its long axis along the slice.
            ctx.transform.rotate(degrees = midAngle, pivot = basilCenter)
            drawScope.drawOval(
                color = BasilColor,
                topLeft = Offset(basilCenter.x - radius * 0.07f, basilCenter.y - radius * 0.035f),
                size = Size(radius * 0.14f, radius * 0.07f),
            )
        } finally {
            ctx.canvas.restore()
            ctx.size = layerBounds
        }
    }
}
