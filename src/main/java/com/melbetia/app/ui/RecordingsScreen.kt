/*
 * Lists the saved tunes, newest first, each with its name, key and the date it was first saved.
 * Tapping one hands it to the caller, which opens it in Review; the list itself changes nothing.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbetia.app.tune.SavedTune
import java.text.DateFormat
import java.util.Date

/**
 * The saved [recordings], newest first; [onOpen] opens one, [onBack] returns to Catch. An empty
 * library shows a word on how tunes get here.
 */
@Composable
fun RecordingsScreen(
    recordings: List<SavedTune>,
    onOpen: (SavedTune) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sorted here as well, so the order doesn't depend on how the caller keeps the list.
    val shown = recordings.sortedByDescending { it.savedAt }
    val dates = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text(
                "Recordings",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (shown.isEmpty()) {
            Text(
                "No saved tunes yet. Catch some chords, then tap Save take.",
                Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.outline,
            )
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            items(shown, key = { it.id }) { tune ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(tune) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A blank name can't be saved, but an old file might hold one.
                        Text(tune.name.ifBlank { "Untitled" }, style = MaterialTheme.typography.titleMedium)
                        Text(dates.format(Date(tune.savedAt)), color = MaterialTheme.colorScheme.outline)
                    }
                    // A tune saved before a key was heard has none.
                    tune.key?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                }
            }
        }
    }
}
