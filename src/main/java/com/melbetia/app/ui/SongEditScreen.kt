/*
 * Builds a Song from editable title, artist, capo and chord-sheet text, hands it to onSave, and
 * shows whatever message comes back. All field values live in saveable state inside
 * SongEditScreen. The tool buttons and the pre-fill effect send body rewrites through the local
 * change helper, which records one before/after pair so that Undo can restore it. For a new song
 * only, a link field starts a background import that overwrites the fields when it finishes. Two
 * effects take in a shared link or pre-filled text once, each calling its "used" callback. Id, key
 * and tags are not edited; Save copies them from the existing song.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetia.app.song.ChordFill
import com.melbetia.app.song.ChordSheet
import com.melbetia.app.song.Song
import com.melbetia.app.song.WebImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor for a song's title, artist, capo and chord-sheet text.
 *
 * [onSave] returns null on success or an error message to show.
 */
@Composable
fun SongEditScreen(
    song: Song?, // null = creating a new song
    onSave: (Song) -> String?,
    onCancel: () -> Unit,
    onDelete: (() -> Unit)?, // null hides the delete button
    modifier: Modifier = Modifier,
    initialLink: String? = null, // shared in from another app; imported once on entry
    onInitialLinkUsed: () -> Unit = {}, // called once the shared link is taken in
    initialBody: String? = null, // pre-fill the chord text of a new song
    onInitialBodyUsed: () -> Unit = {}, // called once the text is taken in
    initialTitle: String? = null, // pre-fill the title of a new song
    note: String? = null, // a message shown under the tools on open
) {
    // The initialisers run only on first composition, so a later change to the song argument does
    // not reset fields the user is editing.
    var title by rememberSaveable { mutableStateOf(song?.title ?: "") }
    var artist by rememberSaveable { mutableStateOf(song?.artist ?: "") }
    // Kept as text so the field can be blank.
    var capo by rememberSaveable {
        // A null song or a capo of 0 shows a blank field. The !! is reached only when the capo is
        // above 0, which needs a non-null song: capo 3 gives "3", capo 0 gives "".
        mutableStateOf(if ((song?.capo ?: 0) > 0) song!!.capo.toString() else "")
    }
    var body by rememberSaveable { mutableStateOf(song?.body ?: "") }
    // Holds the last value returned by onSave; editing the title clears it.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Switches the Delete button at the bottom to an inline confirm row.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // Link import (a new song only): paste a URL, pull its chords, fill the fields.
    var link by rememberSaveable { mutableStateOf("") }
    // Uses plain remember, unlike its neighbours, so after the activity is recreated it restarts
    // as false while the other fields keep their values.
    var importing by remember { mutableStateOf(false) }
    var importMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Import coroutines run in this scope and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // One-step undo: the last transform's input and output.
    var undoTo by rememberSaveable { mutableStateOf<String?>(null) }
    // Undo is offered only while the body still equals this output, so any hand edit after a tool
    // disables Undo.
    var undoFrom by rememberSaveable { mutableStateOf<String?>(null) }

    // A brief note under the tools, e.g. "Nothing to change."
    var toolMessage by rememberSaveable { mutableStateOf(note) }

    // Apply a text transform as one undoable step, or report that there's nothing to do.
    fun change(message: String, transform: (String) -> String) {
        // Equal text leaves the body and the earlier undo pair untouched and reports only the
        // note.
        val before = body
        val after = transform(before)
        if (after == before) {
            toolMessage = "Nothing to change."
        } else {
            // Both sides are stored so that Undo can check that the body hasn't changed since and
            // then restore the input.
            undoTo = before
            undoFrom = after
            body = after
            toolMessage = message
        }
    }

    // Import a chord sheet from a page's URL. Overwrites title, artist, capo and text; the
    // user reviews the result and taps Save as usual. (Off the main thread; network.)
    fun runImport(url: String) {
        // Set before launching so the Import button disables at once and a second import can't
        // start while one runs.
        importing = true
        importMessage = null
        scope.launch {
            // runCatching inside the IO context turns any exception from the fetch into a failed
            // Result; the code after it runs back on the scope's dispatcher, where the state is
            // written.
            val r = withContext(Dispatchers.IO) { runCatching { WebImport.fetch(url) } }
            // Cleared before either outcome is handled, so both success and failure re-enable the
            // button.
            importing = false
            r.onSuccess { imported ->
                when {
                    // A blank body counts as "not found" and leaves every current field as it was.
                    imported.body.isBlank() -> importMessage =
                        "No chord sheet found on that page."
                    else -> {
                        title = imported.title
                        artist = imported.artist
                        // Uses the same blank-for-zero rule as the initial capo.
                        capo = if (imported.capo > 0) imported.capo.toString() else ""
                        // Assigned directly rather than through change, so an import is not an
                        // undoable step.
                        body = imported.body
                        importMessage = "Imported. Check it over, then Save."
                    }
                }
            }
                .onFailure { e ->
                    importMessage = "Couldn't load that page: ${e.message ?: "network error"}"
                }
        }
    }

    // A new song arrives with its text pre-filled: take the title and text, once.
    LaunchedEffect(initialBody, initialTitle) {
        // Runs again if either key changes. With a title present the text is taken verbatim, and a
        // null or blank body picks the "no words" note instead.
        if (song == null && initialTitle != null) {
            title = initialTitle
            body = initialBody ?: ""
            toolMessage = if (body.isBlank()) {
                "No words were heard in the recording."
            } else {
                "Lyrics heard in your recording. Fix any wrong words, then Save."
            }
            onInitialBodyUsed()
        } else if (song == null && !initialBody.isNullOrBlank()) {
            // Text without a title: take it and move chords mixed into the lyrics onto
            // their own lines, once.
            body = initialBody
            change("Text received. Add a title, check the chords, then Save.") {
                when {
                    // The inline check is tried before the bare-inline one. Text matching neither
                    // is returned unchanged, which change reports as "Nothing to change."
                    ChordSheet.hasInline(it) -> ChordSheet.expandInline(it.split("\n"))
                        .joinToString("\n")
                    ChordSheet.looksBareInline(it) -> ChordSheet.fromBareInline(it)
                    else -> it
                }
            }
            // A fresh paste is always worth a note, even if there was nothing to tidy.
            if (toolMessage == "Nothing to change.") {
                // Replaces that generic note so a fresh paste still gets its instructions.
                toolMessage = "Text received. Add a title, check the chords, then Save."
            }
            onInitialBodyUsed()
        }
    }

    // Import a link shared in from another app, once; only for a new song.
    LaunchedEffect(initialLink) {
        // The link is shown in the field, and the caller is told it was used before the import
        // starts; the import itself uses the argument's value.
        if (song == null && !initialLink.isNullOrBlank()) {
            link = initialLink
            onInitialLinkUsed()
            runImport(initialLink)
        }
    }

    // The header row stays fixed while everything below it scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            TextButton(onClick = onCancel) { Text("Cancel") }
            Text(
                text = if (song == null) "New song" else "Edit song",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Capo text is parsed and clamped: "" gives 0 and "15" gives 12. A new song gets an
            // empty id. A null result clears the error line; any other result is shown.
            Button(
                onClick = {
                    error = onSave(
                        Song(
                            id = song?.id ?: "",
                            title = title,
                            artist = artist,
                            key = song?.key ?: "", // kept from the existing song, not typed here
                            capo = capo.toIntOrNull()?.coerceIn(0, 12) ?: 0,
                            body = body,
                            tags = song?.tags ?: emptyList(),
                        )
                    )
                },
            ) { Text("Save") }
        }

        // Stays visible until the title is edited or Save returns null.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // weight(1f) gives the scrolling column all the height left below the header.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // The import controls exist only when creating a song.
            if (song == null) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Typing a new link clears the message from the previous import.
                    OutlinedTextField(
                        value = link,
                        onValueChange = { link = it; importMessage = null },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        label = { Text("Link") },
                    )
                    // Disabled for a blank link and while an import is running.
                    Button(
                        onClick = { runImport(link) },
                        enabled = link.isNotBlank() && !importing,
                        modifier = Modifier.padding(start = 8.dp),
                    ) { Text(if (importing) "Loading" else "Import") }
                }
                importMessage?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 4.dp))
                }
            }
            OutlinedTextField(
                value = title,
                onValueChange = { title = it; error = null },
                label = { Text("Title") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = artist,
                    onValueChange = { artist = it },
                    label = { Text("Artist") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Only digits are kept, at most two: typing "1a5" gives "15", which Save clamps to
                // 12.
                OutlinedTextField(
                    value = capo,
                    onValueChange = { capo = it.filter(Char::isDigit).take(2) },
                    label = { Text("Capo") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(0.45f),
                )
            }

            // Tools that tidy and repair the chord sheet text; each change can be undone once.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // When nothing is removed the body and undo pair are left alone. Otherwise the
                // already-computed r.text becomes the new body through change, with the counts in
                // the note.
                OutlinedButton(onClick = {
                    val r = ChordSheet.stripJunk(body)
                    if (r.removedTop + r.removedBottom == 0) {
                        toolMessage = "No junk found to strip."
                    } else {
                        change("Removed ${r.removedTop} line(s) above and ${r.removedBottom} below the song.") { r.text }
                    }
                }) { Text("Strip junk") }

                // A result equal to the body only shows "Nothing to change."
                OutlinedButton(onClick = {
                    change("Re-spaced the chords for a proportional font.") { ChordSheet.fromProportional(it) }
                }) { Text("Re-space chords") }

                // Runs the same bare-inline split the pre-fill effect uses.
                OutlinedButton(onClick = {
                    change("Moved chords mixed into the lyrics onto their own line.") { ChordSheet.fromBareInline(it) }
                }) { Text("Split chords") }

                // Copy the chords of a verse that has them into the verses that don't;
                // verses of a different length are left alone.
                OutlinedButton(onClick = {
                    val r = ChordFill.fill(body)
                    when {
                        // Three outcomes: no verse to copy from; nothing filled, with skipped > 0
                        // telling mismatched lengths apart from "all done"; or a change whose note
                        // counts them. Filled 1 and skipped 2 reads "Added chords to 1 verse (2
                        // left alone …). Check it over…".
                        !r.template -> toolMessage =
                            "There is no verse with chords to copy from yet. Put the chords over one verse (or the chorus) first."
                        r.filled == 0 -> toolMessage = if (r.skipped > 0)
                            "Nothing was filled in: the verses without chords are a different length from the ones that have them."
                        else "Every verse already has chords."
                        else -> change(
                            "Added chords to ${r.filled} verse${if (r.filled == 1) "" else "s"}" +
                                (if (r.skipped > 0) " (${r.skipped} left alone because they are a different length)" else "") +
                                ". Check it over, fix any chord by hand, then Save."
                        ) { r.text }
                    }
                }) { Text("Fill chords") }

                // Recomputed on every composition, so a hand edit to the body disables Undo at
                // once.
                val canUndo = undoTo != null && body == undoFrom
                // Clearing the pair after restoring makes undo a single step; a second press isn't
                // possible.
                OutlinedButton(
                    enabled = canUndo,
                    onClick = { body = undoTo ?: body; undoTo = null; undoFrom = null; toolMessage = "Undone." },
                ) { Text("Undo") }
            }
            // The note stays until the next tool, undo or import effect replaces it.
            toolMessage?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }

            // Hand edits bypass change. The monospace font keeps chord letters over the right
            // lyric columns.
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                label = { Text("Chord sheet") },
                supportingText = { Text("Put each chord line above its lyric line.") },
                minLines = 12,
            )

            // Deleting takes two taps: the first shows the confirm row, and its Cancel hides it
            // again.
            if (onDelete != null) {
                if (confirmDelete) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Delete this song?", modifier = Modifier.weight(1f))
                        TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                        // Calls onDelete directly; confirmDelete is not reset here.
                        TextButton(onClick = onDelete) { Text("Delete") }
                    }
                } else {
                    TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
                }
            }
        }
    }
}
