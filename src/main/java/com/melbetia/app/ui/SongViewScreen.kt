/*
 * Shows a song's chord sheet as a full-screen reader whose monospace text is sized to fit the
 * panel, and lets the user change the key, text size and auto-scroll speed. The song body is
 * parsed, transposed by the current key offset and dedented. The result is measured in em units,
 * so the composition can derive a font size from the panel's constraints. That derived size is
 * mirrored into state so the zoom buttons can step from it, while a pinch or the buttons store a
 * manual size that replaces it. A frame-driven coroutine feeds the same scroll state that the song
 * column uses.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetia.app.song.ChordSheet
import com.melbetia.app.song.Song
import com.melbetia.app.tuner.TunerReading
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

// Typography metrics in em (fraction of the font size) for a monospace body font — used to
// auto-fit the whole song to the screen. These must match the rendered composables: the mono
// advance is ~0.6em, a blank line is 0.6em high, and lineHeight is 1.25em.
private const val CHAR_EM = 0.6f
/**
 * Serves both as the blank-line height in the layout estimate and as the gap Text's line height,
 * so the estimate matches the rendered gap.
 */
private const val GAP_EM = 0.6f
/**
 * Each chord row and each lyric row counts as one LINE_EM, both in the estimate and in the
 * rendered lineHeight.
 */
private const val LINE_EM = 1.25f

/**
 * Full-screen, zoomable, scrollable song reader with a key selector and scroll controls. The font
 * auto-fits the screen width/height but can be zoomed with the buttons **or a pinch**; the chosen
 * key is reported via [onStepsChange] / [onSaveKey]; the screen stays on; an auto-scroll advances
 * the song at an adjustable speed. [footer], if given, is drawn below the song.
 */
@Composable
fun SongViewScreen(
    song: Song,
    onEdit: ((Int) -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialSteps: Int = 0,
    onStepsChange: (Int) -> Unit = {},
    onSaveKey: ((Int) -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    tuning: Boolean = false,
    onToggleTuner: (() -> Unit)? = null,
    tuned: TunerReading? = null,
    tunerError: String? = null,
) {
    // key
    var steps by rememberSaveable { mutableIntStateOf(initialSteps) }

    // font size: 0 = auto-fit to the screen; otherwise a manual sp set by pinch/buttons
    var manual by rememberSaveable { mutableFloatStateOf(0f) }
    // current auto-fit size, mirrored out of composition so the zoom buttons can step from it
    var fit by remember { mutableFloatStateOf(14f) }

    // auto-scroll (pixels/sec multiplier)
    var speed by rememberSaveable { mutableIntStateOf(3) }
    // Kept with plain remember, so auto-scroll is always off again after the screen is recreated,
    // while speed survives.
    var scrolling by remember { mutableStateOf(false) }

    // Precompute the monospace layout.
    val sheet = remember(song.body, steps) { ChordSheet.dedent(ChordSheet.transpose(ChordSheet.parse(song.body), steps)) }
    // The floor of 1 keeps the width division in fitSp away from zero for an empty sheet.
    val chars = remember(sheet) { ChordSheet.maxWidth(sheet).coerceAtLeast(1) }
    // A line with chords and lyrics counts 2.5em, one with only chords or only lyrics counts
    // 1.25em, and a blank line counts 0.6em. The LINE_EM floor keeps the height division in fitSp
    // away from zero.
    val heightEm = remember(sheet) { sheet.sumOf { (if (it.isBlank) GAP_EM else ((if (it.chords.isNotEmpty()) 1 else 0) + (if (it.text.isNotEmpty()) 1 else 0)) * LINE_EM).toDouble() }.toFloat().coerceAtLeast(LINE_EM) }

    // Keep the screen on while reading.
    val view = LocalView.current
    // Keyed on the view, so the flag is set once and cleared when the screen leaves composition.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Shared by the auto-scroll coroutine and the song column's verticalScroll, so programmatic
    // and manual scrolling move the same position.
    val scroll = rememberScrollState()
    val density = LocalDensity.current

    // Auto-scroll: advance while enabled; stop (and reset the toggle) when it reaches the end.
    LaunchedEffect(scrolling, speed) {
        // A change to scrolling or speed cancels and restarts this effect, so a speed change takes
        // effect at once.
        if (!scrolling) return@LaunchedEffect
        // The first frame only sets the baseline, so the first step does not use a time gap since
        // some arbitrary origin.
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // Frame times are in nanoseconds; dt is in seconds.
            val dt = (now - last) / 1_000_000_000f
            last = now
            // Speed 3 on a 2.75 density screen gives 3 × 6 × 2.75 = 49.5 px/s, about 0.8 px per
            // frame at 60 fps.
            // A finger on the song takes the scroll over, and this step's scrollBy is cancelled:
            // the step is skipped and scrolling goes on once the finger lets go.
            try { scroll.scrollBy(speed * 6f * density.density * dt) } catch (_: CancellationException) { ensureActive() }
            // The loop ends only on content taller than the panel that has reached the bottom.
            if (scroll.maxValue > 0 && scroll.value >= scroll.maxValue) break
        }
        // Reached only after the break, because cancellation leaves through withFrameNanos or
        // ensureActive. This flips the button back to ▶.
        scrolling = false
    }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // title row
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("← Back") }
            Column(Modifier.weight(1f)) {
                Text(song.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                val meta = listOfNotNull(song.artist.takeIf { it.isNotBlank() }, "Capo ${song.capo}".takeIf { song.capo > 0 })
                    .joinToString("  ·  ")
                if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline, maxLines = 1)
            }
            // The editor receives the current key offset.
            if (onEdit != null) TextButton(onClick = { onEdit.invoke(steps) }) { Text("Edit") }
        }

        // key + zoom + scroll + tuner controls
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Key", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
            // The offset has no bounds. The caller is told the new value after each change.
            OutlinedButton(onClick = { steps -= 1; onStepsChange(steps) }) { Text("−") }
            Text(
                when {
                    steps == 0 -> "as written"
                    steps > 0 -> "+$steps"
                    else -> "$steps"
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(onClick = { steps += 1; onStepsChange(steps) }) { Text("+") }
            // Shown only for a non-zero offset. After it hands the offset to the caller, it resets
            // the view to the written key and reports 0.
            if (onSaveKey != null && steps != 0) Button(onClick = { onSaveKey.invoke(steps); steps = 0; onStepsChange(0) }) { Text("Save Key") }

            Text("Text", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
            // In auto-fit mode the first tap steps from the mirrored fit size, so a fit of 14.3
            // becomes 13.3. The limits match the 5–40 range of fitSp.
            OutlinedButton(onClick = { manual = ((if (manual == 0f) fit else manual) - 1f).coerceAtLeast(5f) }) { Text("−") }
            OutlinedButton(onClick = { manual = ((if (manual == 0f) fit else manual) + 1f).coerceAtMost(40f) }) { Text("+") }
            // Returns to auto-fit and also stops auto-scroll. It is disabled while already in
            // auto-fit.
            OutlinedButton(onClick = { manual = 0f; scrolling = false }, enabled = manual != 0f) { Text("Fit") }

            Text("Scroll", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
            if (scrolling) Button(onClick = { scrolling = false }) { Text("Stop") }
            else OutlinedButton(onClick = { scrolling = true }) { Text("▶") }
            // Speed stays in 1..15.
            OutlinedButton(onClick = { speed = (speed - 1).coerceAtLeast(1) }) { Text("−") }
            Text(speed.toString(), style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = { speed = (speed + 1).coerceAtMost(15) }) { Text("+") }

            if (onToggleTuner != null) {
                Text("Tuner", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
                if (tuning) Button(onClick = onToggleTuner) { Text("On") } else OutlinedButton(onClick = onToggleTuner) { Text("Off") }
            }
        }

        // live tuner strip (shown while listening)
        if (tuning) TunerStrip(tuned, tunerError)

        // The song panel: auto-fits the sheet to the box's own size; pinch or the zoom buttons
        // set a manual size instead.
        BoxWithConstraints(Modifier.weight(1f).fillMaxSize().padding(top = 8.dp)) {
            // For a 360dp × 600dp panel with a 40-char, 50em sheet, width allows 360 / 24 = 15 and
            // height allows 600 / 50 = 12. The smaller value, 12, is used so the whole song fits.
            val fitSp = minOf(maxWidth.value / (chars * CHAR_EM), maxHeight.value / heightEm).coerceIn(5f, 40f)
            // SideEffect runs after a composition succeeds, so button handlers read the latest fit
            // without composition writing state directly.
            SideEffect { fit = fitSp } // mirror out of composition (for the zoom buttons)
            val baseSp = if (manual == 0f) fitSp else manual

            // pointerInput(Unit) never restarts its gesture block, so it reads the size through
            // this updated state instead of a stale capture.
            val currentSp by rememberUpdatedState(baseSp)
            val pinch = Modifier.pointerInput(Unit) {
                // zoom is the scale change of one event, so each event multiplies the size shown
                // now: 14sp × 1.1 gives 15.4sp, kept in the 5–40 range of fitSp. Any pinch leaves
                // auto-fit mode.
                detectTransformGestures { _, _, zoom, _ -> manual = (currentSp * zoom).coerceIn(5f, 40f) }
            }
            Column(
                Modifier.fillMaxSize().then(pinch)
                    .verticalScroll(scroll).horizontalScroll(rememberScrollState()),
            ) {
                val mono = FontFamily.Monospace
                // Dividing sizes by fontScale cancels the system font scale, so rendered glyphs
                // match the dp-based fit calculation.
                val fs = density.fontScale
                for (rawLine in sheet) {
                    // Chords are drawn on their own bold row above the lyric they belong to.
                    if (rawLine.chords.isNotEmpty()) {
                        // chord row above the lyrics
                        Text(
                            text = ChordSheet.chordText(rawLine),
                            fontFamily = mono,
                            fontSize = (baseSp / fs).sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            lineHeight = (LINE_EM * baseSp / fs).sp,
                            softWrap = false,
                        )
                    }
                    // A lyric row gets a font and line height that use the same em metrics as
                    // heightEm.
                    if (rawLine.text.isNotEmpty()) {
                        val t = rawLine.text.trim()
                        // A trimmed line wrapped in square brackets, such as "[Chorus]", is drawn
                        // bold.
                        val bold = t.startsWith("[") && t.endsWith("]")
                        Text(
                            text = rawLine.text,
                            fontFamily = mono,
                            fontSize = (baseSp / fs).sp,
                            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                            lineHeight = (LINE_EM * baseSp / fs).sp,
                            softWrap = false,
                        )
                    } else if (rawLine.chords.isEmpty()) {
                        // blank line: a short gap
                        Text(
                            text = " ",
                            fontFamily = mono,
                            fontSize = (baseSp / 2f / fs).sp,
                            lineHeight = (baseSp * GAP_EM / fs).sp,
                        )
                    }
                }
            }
        }

        // Placed after the weighted song panel, so it stays at the bottom and the panel takes the
        // rest of the height.
        footer?.invoke()
    }
}
