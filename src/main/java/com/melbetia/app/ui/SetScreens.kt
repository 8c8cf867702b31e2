/*
 * Compose screens for managing gig set lists: a list of sets with a naming dialog, a detail screen
 * for editing one set's entries, a searchable song picker and a bar for stepping through a set
 * while performing. The screens keep only passing UI state in rememberSaveable, such as dialog
 * flags, typed text and picked ids. Every change to a set leaves through a callback, so the caller
 * owns the data and must recompose these screens with updated lists. Entries refer to songs by id
 * and are resolved against the supplied library, so entries whose song is gone are left out of
 * counts or shown as missing.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbetia.app.setlist.SetList
import com.melbetia.app.song.Song

@Composable
fun SetsScreen(
    sets: List<SetList>,
    songs: List<Song>,
    onOpen: (SetList) -> Unit,
    onNew: (name: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both values survive configuration changes; the name is cleared each time the dialog opens,
    // so an old entry never carries over.
    var naming by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    // The id set makes each row's count a hash lookup; a set of three entries whose third song was
    // deleted from the library reads "2 songs".
    val known = songs.map { it.id }.toSet()

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Sets", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            Button(onClick = { name = ""; naming = true }) { Text("New set") }
        }
        if (sets.isEmpty()) {
            Text(
                "No sets yet. Tap New set, name it for the gig, then add songs from your library.",
                Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.outline,
            )
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // Keying rows by set id keeps each row tied to its set when the list order changes.
            items(sets, key = { it.id }) { set ->
                // Only entries whose song is still in the library are counted
                val count = set.entries.count { it.songId in known }
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(set) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(set.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Only a count of exactly one is singular, so an empty set reads "0 songs".
                    Text(if (count == 1) "1 song" else "$count songs", color = MaterialTheme.colorScheme.outline)
                }
            }
        }
    }

    if (naming) {
        // Create closes the dialog and then hands the name over exactly as typed, with no trimming
        // or check here.
        AlertDialog(
            onDismissRequest = { naming = false },
            title = { Text("New set") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            confirmButton = { TextButton(onClick = { naming = false; onNew(name) }) { Text("Create") } },
            dismissButton = { TextButton(onClick = { naming = false }) { Text("Cancel") } },
        )
    }
}

@Composable
fun SetDetailScreen(
    set: SetList,
    songs: List<Song>,
    onRename: (name: String) -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
    onRemove: (index: Int) -> Unit,
    onSteps: (index: Int, steps: Int) -> Unit,
    onAdd: () -> Unit,
    onPerform: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // This id-to-song map serves both the title lookup for each row and the playable count.
    val byId = songs.associateBy { it.id }
    // Perform is enabled only when this count is above zero, so a set whose songs have all left
    // the library can't be performed.
    val playable = set.entries.count { it.songId in byId }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Sets") }
            Text(
                if (playable == 1) "1 song" else "$playable songs",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Button(onClick = onPerform, enabled = playable > 0) { Text("Perform") }
        }
        // Keying on set.id resets the field to the new set's name when another set is shown,
        // instead of keeping the text typed for the previous one.
        var name by rememberSaveable(set.id) { mutableStateOf(set.name) }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; if (it.isNotBlank()) onRename(it) },
            label = { Text("Set name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )

        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onAdd) { Text("Add songs") }
        }

        if (set.entries.isEmpty()) {
            Text(
                "This set is empty. Tap Add songs.",
                Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.outline,
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows carry no key and are tracked by position, which matches the callbacks below
            // that address entries by index into set.entries as shown.
            itemsIndexed(set.entries) { index, entry ->
                val song = byId[entry.songId]
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Numbering is one-based for display, while the index passed to the callbacks
                    // stays zero-based.
                    Text("${index + 1}. ${song?.title ?: "Missing song"}", modifier = Modifier.weight(1f))
                    // Only a delta of one step down or up is sent; any limit on the result is left
                    // to the callback.
                    TextButton(onClick = { onSteps(index, -1) }) { Text("-") }
                    TextButton(onClick = { onSteps(index, 1) }) { Text("+") }
                    // Up is disabled on the first row and Down on the last, so every move target
                    // stays within 0 until the entry count.
                    TextButton(onClick = { onMove(index, index - 1) }, enabled = index > 0) { Text("Up") }
                    TextButton(
                        onClick = { onMove(index, index + 1) },
                        enabled = index < set.entries.size - 1,
                    ) { Text("Down") }
                    TextButton(onClick = { onRemove(index) }) { Text("Remove") }
                }
            }
        }

        // Deletion takes two taps, and the pending confirmation survives configuration changes
        // because the flag is saveable.
        if (confirmDelete) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Delete this set? The songs stay in your library.", modifier = Modifier.weight(1f))
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                TextButton(onClick = onDelete) { Text("Delete") }
            }
        } else {
            TextButton(onClick = { confirmDelete = true }) { Text("Delete set") }
        }
    }
}

@Composable
fun PickSongsScreen(
    songs: List<Song>,
    onDone: (ids: List<String>) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The picked ids keep the order of first tap, and the list is what the caller receives.
    var query by rememberSaveable { mutableStateOf("") }
    var picked by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The query is trimmed and lowercased once, then matched as a substring of the lowercased
    // title or artist; "  road " matches the title "Long Road".
    val q = query.trim().lowercase()
    // An empty query shows the whole library.
    val shown = songs.filter {
        q.isEmpty() ||
            it.title.lowercase().contains(q) ||
            it.artist.lowercase().contains(q)
    }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Cancel") }
            Text(
                "Add songs",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The button hands over a copy of the picked ids and is disabled until at least one is
            // picked; its label shows how many.
            Button(onClick = { onDone(picked.toList()) }, enabled = picked.isNotEmpty()) {
                Text("Add (${picked.size})")
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            label = { Text("Find a song") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        )
        // This message covers only an empty library; a library where no song matches the query
        // shows an empty list with no message.
        if (songs.isEmpty()) {
            Text(
                "Your library is empty. Add or import songs on the Songs tab first.",
                color = MaterialTheme.colorScheme.outline,
            )
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            items(shown, key = { it.id }) { song ->
                val on = song.id in picked
                // Toggles the song in or out of the picked list
                val toggle = { picked = if (on) picked - song.id else picked + song.id }
                Row(
                    Modifier.fillMaxWidth().clickable { toggle() }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox and the row click share one toggle, so both change the same
                    // state.
                    Checkbox(checked = on, onCheckedChange = { toggle() })
                    Column(Modifier.weight(1f)) {
                        Text(song.title)
                        Text(song.artist, color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
        }
    }
}

/**
 * Previous/next controls shown while performing a set, with the position in the set and the title of the next song.
 */
@Composable
fun PerformBar(
    index: Int,
    total: Int,
    nextTitle: String?,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // The index is zero-based; index 2 of 10 shows "3 / 10".
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Previous is disabled on the first song, and Next is disabled on the last, so the
        // callbacks are never asked to step past either end.
        OutlinedButton(onClick = onPrev, modifier = Modifier.weight(1f), enabled = index > 0) {
            Text("Previous")
        }
        Text(
            "${index + 1} / $total",
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        // The next button gets twice the width of the previous button, leaving room for the next
        // song's title.
        Button(onClick = onNext, modifier = Modifier.weight(2f), enabled = index < total - 1) {
            // A null title shows "End of set", and the label is cut to one line so a long title
            // can't grow the bar.
            Text(if (nextTitle != null) "Next: $nextTitle" else "End of set", maxLines = 1)
        }
    }
}
