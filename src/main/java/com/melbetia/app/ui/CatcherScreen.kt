/*
 * The live chord catcher: the settled chord large with the instant guess under it, the twelve
 * chroma bins and the input level, the key (heard or set by hand), the hold frames, the recording
 * and the chord log with each chord's time from the first one. Everything shown comes from one
 * CatcherState and every action leaves through a callback, so the view model stays the only owner
 * of the capture. Two dialogs pick a key (or Auto) and change a logged chord, offering the
 * segment's runner-up first.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melbetia.app.CatcherState
import com.melbetia.app.dsp.Chord
import com.melbetia.app.dsp.ChordType
import com.melbetia.app.dsp.Key
import com.melbetia.app.dsp.Segment

/**
 * Catch: shows [state] and offers Pause/Resume, Record/Stop recording, a key set by hand with a way
 * back to automatic ([onSetKey] with null), hold frames −/+, changing a logged chord through
 * [onEditLogChord], New song, Save take and the [recordingCount] saved Recordings.
 */
@Composable
fun CatcherScreen(
    state: CatcherState,
    recordingCount: Int,
    onTogglePause: () -> Unit,
    onToggleRecord: () -> Unit,
    onSaveTake: () -> Unit,
    onOpenRecordings: () -> Unit,
    onSetKey: (Key?) -> Unit,
    onHoldFrames: (Int) -> Unit,
    onEditLogChord: (startMs: Long, chord: Chord) -> Unit,
    onNewSong: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var pickingKey by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Segment?>(null) }
    // Log times count from the first chord, as the saved take's log does: 3,000 and 5,500 ms show
    // as 0:00 and 0:02.
    val t0 = state.timeline.firstOrNull()?.startMs ?: 0L

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                state.continuing?.let { "Continuing $it" } ?: "Catch",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = onOpenRecordings) { Text("Recordings ($recordingCount)") }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                state.settled?.name ?: "–",
                style = MaterialTheme.typography.displayLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "hearing ${state.instant?.name ?: "–"}",
                modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.outline,
            )
        }
        if (state.paused) Text("Paused", color = MaterialTheme.colorScheme.tertiary)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The bins are scaled to the loudest one, so the shape shows whatever the volume.
        val peak = state.chroma.maxOrNull()?.takeIf { it > 0f } ?: 1f
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            state.chroma.forEachIndexed { pc, v ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.width(14.dp).height((2 + 46 * v / peak).dp)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                    Text(Chord(pc, ChordType.MAJOR).name, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        LinearProgressIndicator(
            progress = { state.level.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Key: ${state.key?.name ?: "–"}" + if (state.keyIsManual) " (set by hand)" else " (auto)",
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { pickingKey = true }) { Text("Set key") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The view model clamps to 2..8, so the buttons just ask for one less or one more.
            Text("Hold frames: ${state.holdFrames}", modifier = Modifier.weight(1f))
            TextButton(onClick = { onHoldFrames(state.holdFrames - 1) }) { Text("-") }
            TextButton(onClick = { onHoldFrames(state.holdFrames + 1) }) { Text("+") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onTogglePause) { Text(if (state.paused) "Resume" else "Pause") }
            // A first tap is ignored while paused, so Record waits for capture to run.
            Button(onClick = onToggleRecord, enabled = state.recording || !state.paused) {
                Text(if (state.recording) "Stop recording" else "Record")
            }
            OutlinedButton(onClick = onNewSong) { Text("New song") }
            Button(onClick = onSaveTake, enabled = state.timeline.isNotEmpty()) { Text("Save take") }
        }
        // recMs keeps the last take's length after it stops.
        if (state.recording || state.recMs > 0) {
            Text(
                (if (state.recording) "Recording " else "Recorded ") + clock(state.recMs),
                color = if (state.recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
            )
        }

        Text("Chord log", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
        if (state.timeline.isEmpty()) {
            Text("Play something; each chord that settles is logged here.", color = MaterialTheme.colorScheme.outline)
        }
        // Newest first, so the chord just heard stays in view; tap one to change it.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(state.timeline.asReversed()) { seg ->
                Row(Modifier.fillMaxWidth().clickable { editing = seg }.padding(vertical = 6.dp)) {
                    Text(clock(seg.startMs - t0), Modifier.width(64.dp), color = MaterialTheme.colorScheme.outline)
                    Text(seg.chord.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    seg.runnerUp?.let { Text("or ${it.name}", color = MaterialTheme.colorScheme.outline) }
                }
            }
        }
    }

    if (pickingKey) {
        AlertDialog(
            onDismissRequest = { pickingKey = false },
            title = { Text("Key") },
            text = {
                FlowRow {
                    // Auto hands the key back to the tracker.
                    TextButton(onClick = { pickingKey = false; onSetKey(null) }) { Text("Auto") }
                    for (minor in listOf(false, true)) for (tonic in 0..11) {
                        val k = Key(tonic, minor)
                        TextButton(onClick = { pickingKey = false; onSetKey(k) }) { Text(k.name) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickingKey = false }) { Text("Cancel") } },
        )
    }

    editing?.let { seg ->
        var text by remember(seg) { mutableStateOf(seg.chord.name) }
        val parsed = Chord.parse(text.trim())
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Change ${seg.chord.name} at ${clock(seg.startMs - t0)}") },
            text = {
                Column {
                    // The tracker's second choice is the likeliest fix, so it is one tap away.
                    seg.runnerUp?.let { alt ->
                        OutlinedButton(onClick = { editing = null; onEditLogChord(seg.startMs, alt) }) {
                            Text(alt.name)
                        }
                    }
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        label = { Text("Chord, e.g. Em or F#7") },
                        singleLine = true,
                        isError = parsed == null,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { editing = null; parsed?.let { onEditLogChord(seg.startMs, it) } },
                    enabled = parsed != null,
                ) { Text("Change") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
}

/** Milliseconds as m:ss; 65,400 gives "1:05". */
private fun clock(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
