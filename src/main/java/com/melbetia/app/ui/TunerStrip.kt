/*
 * Renders a tuner reading as one Compose row with a note label, a Canvas meter and a signed cents
 * readout. statusColor picks a target color from the cents offset, and the two animate*AsState
 * calls smooth that color and the marker position across recompositions instead of jumping. xPos
 * is the one mapping from cents to x coordinate, shared by track, ticks and marker so they stay
 * aligned. An error string takes the label's place and removes the meter and readout.
 */
package com.melbetia.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melbetia.app.tuner.TunerReading
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The bound is inclusive, so -5.0 counts as in tune and -5.1 as flat.
 */
private const val IN_TUNE_CENTS = 5.0
// Half-span of the bar in cents; the marker is clamped to it.
private const val MAX_CENTS = 50f

private val InTuneGreen = Color(0xFF3DDC97)
private val FlatRed = Color(0xFFE53935)
private val SharpOrange = Color(0xFFFF9800)

/**
 * Null cents means no reading and returns the idle color the caller passes in. The in-tune test
 * runs before the sign test, so small negative offsets stay green.
 */
private fun statusColor(cents: Double?, idle: Color): Color = when {
    cents == null -> idle
    abs(cents) <= IN_TUNE_CENTS -> InTuneGreen
    cents < 0.0 -> FlatRed // flat
    else -> SharpOrange    // sharp
}

/**
 * Maps -50..50 cents linearly across the width, inset 8dp from each edge. For example, with width
 * 300px at density 3 (8dp = 24px), the center is 150 and 25 cents gives 150 + 0.5 * 126 = 213.
 * Inputs beyond ±50 would land outside the inset, which is why the marker value is clamped first.
 */
private fun DrawScope.xPos(width: Float, cents: Float): Float {
    val center = width / 2f
    return center + (cents / MAX_CENTS) * (center - 8.dp.toPx())
}

/**
 * Chromatic tuner strip: a big note name (left), a horizontal ±50¢ bar with a center
 * tick and a marker, and a cents-offset readout (right). Green when in tune, red when
 * flat, orange when sharp. [reading] is null when idle; when [error] is set it is shown
 * in place of the note and the bar is hidden.
 */
@Composable
fun TunerStrip(reading: TunerReading?, error: String?, modifier: Modifier = Modifier) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val idle = onSurface.copy(alpha = 0.3f)
    // This is null whenever reading is null; every later branch keys on it.
    val cents = reading?.cents
    val statusColor = statusColor(cents, idle)
    // The status color fades over 180ms, so the label, marker and readout change hue together.
    val color by animateColorAsState(
        targetValue = statusColor,
        animationSpec = tween(durationMillis = 180),
        label = "tunerColor",
    )
    // The target is clamped to ±50 so the marker never leaves the bar. An idle (null) reading
    // targets 0, so the value settles back toward the center while the marker is hidden.
    val markerCents by animateFloatAsState(
        targetValue = (cents?.toFloat() ?: 0f).coerceIn(-MAX_CENTS, MAX_CENTS),
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 250f,
        ),
        label = "tunerMarker",
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Precedence is error first, then the note, then a dash placeholder.
        val noteText = error ?: reading?.note ?: "–"
        // Error text gets a 220dp slot, body style and the theme error color. A note uses the 76dp
        // slot and the animated status color.
        Text(
            text = noteText,
            modifier = Modifier.width(if (error != null) 220.dp else 76.dp),
            style = if (error != null) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.headlineMedium,
            color = if (error != null) MaterialTheme.colorScheme.error else color,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            maxLines = 1,
        )

        // With an error, nothing beyond the label is drawn.
        if (error == null) {
            // Horizontal meter bar with marker.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
            ) {
                val w = size.width
                // Everything is drawn about the vertical midline.
                val cy = size.height / 2f

                // Background track
                drawLine(
                    color = onSurface.copy(alpha = 0.25f),
                    start = Offset(xPos(w, -MAX_CENTS), cy),
                    end = Offset(xPos(w, MAX_CENTS), cy),
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round,
                )

                // Tick marks every 10¢
                for (tick in -50..50 step 10) {
                    // The center tick spans 24dp at higher alpha; the others span 12dp.
                    val isCenter = tick == 0
                    drawLine(
                        color = onSurface.copy(alpha = if (isCenter) 0.8f else 0.4f),
                        start = Offset(xPos(w, tick.toFloat()), cy - if (isCenter) 12.dp.toPx() else 6.dp.toPx()),
                        end = Offset(xPos(w, tick.toFloat()), cy + if (isCenter) 12.dp.toPx() else 6.dp.toPx()),
                        strokeWidth = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }

                // Marker
                if (cents != null) {
                    // Visibility follows the raw cents, so the marker vanishes at once on idle.
                    // Its position follows the animated value.
                    val mx = xPos(w, markerCents)
                    drawLine(
                        color = color,
                        start = Offset(mx, cy - 15.dp.toPx()),
                        end = Offset(mx, cy + 15.dp.toPx()),
                        strokeWidth = 7.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }

            // Right side cents readout
            Box(
                modifier = Modifier.width(64.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The minus sign comes from the number itself. A plus is added only above 0.5, so
                // 0.4 shows "0¢", 2.7 shows "+3¢" and -3.2 shows "-3¢". An empty string keeps the
                // 64dp box in place.
                val centsText = if (cents == null) "" 
                else "${if (cents > 0.5) "+" else ""}${cents.roundToInt()}¢"
                Text(
                    text = centsText,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleMedium,
                    color = color,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
    }
}
