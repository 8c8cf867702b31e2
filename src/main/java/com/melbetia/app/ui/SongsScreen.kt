/*
 * Shows the song list with search and two persisted view filters, and a Library dialog that runs
 * sync, import and export through caller-supplied callbacks. Each callback gets a done function
 * that takes a message; the screen marks itself busy before calling and clears busy, shows the
 * message and reloads the stored access key when done runs. Server and key settings live in three
 * places that are kept in step: Compose state, the LibrarySync object and the "melbetia" shared
 * preferences. A blank server box routes each library action through a permission check before it
 * runs.
 */
package com.melbetia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melbetia.app.song.LibraryCodec
import com.melbetia.app.song.LibrarySync
import com.melbetia.app.song.Song
import com.melbetia.app.song.sortKey

/**
 * The library callbacks default to doing nothing, so without them the buttons set busy and never
 * clear it. Each caller must invoke the done function exactly once, possibly later, to end the
 * busy state.
 */
@Composable
fun SongsScreen(
    songs: List<Song>,
    onOpenSong: (Song) -> Unit,
    onAdd: () -> Unit,
    onImportLibrary: (done: (String) -> Unit) -> Unit = {},
    onExportLibrary: (done: (String) -> Unit) -> Unit = {},
    onSyncLibrary: (done: (String) -> Unit) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Saved across configuration changes, unlike the busy flag and message below.
    var query by rememberSaveable { mutableStateOf("") }
    // Library is a modal dialog opened by the Library button.
    var showLibrary by rememberSaveable { mutableStateOf(false) }
    // While true, the dialog cannot be dismissed and its fields and buttons are disabled; only a
    // done callback resets it.
    var libraryBusy by remember { mutableStateOf(false) }
    // Empty means nothing to show. It is cleared before each action and each time the dialog
    // opens.
    var libraryMessage by remember { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Used for the preferences lookup, while the activity context is kept for the permission
    // check.
    val appContext = context.applicationContext
    // Hide chord-only tunes is a VIEW filter, not a library edit: chord-only songs
    // stay in the library and are only hidden on this screen. The toggle shows a
    // count so it's clear what it hides.
    val prefs = remember { appContext.getSharedPreferences("melbetia", Context.MODE_PRIVATE) }
    // Read from preferences once, when this composable first enters the composition; later changes
    // are written back by the chip.
    var hideChordOnly by remember { mutableStateOf(prefs.getBoolean("hide_chord_only", false)) }
    // Sync server and access key, remembered across launches.
    var serverText by remember {
        mutableStateOf(
            prefs.getString("sync_server", LibrarySync.DEFAULT_SERVER)
                ?: LibrarySync.DEFAULT_SERVER,
        )
    }
    // A null or missing stored key becomes the empty string.
    var keyText by remember {
        mutableStateOf(prefs.getString("sync_key", "") ?: "")
    }
    // Apply the saved settings once, before any sync.
    remember {
        // These shared properties are written here on entry and again on every edit in the dialog.
        LibrarySync.server = serverText
        LibrarySync.key = keyText
    }
    // Recomputed only when the songs list changes. A hash set keeps each membership test in the
    // filter below constant time.
    val chordOnlyIds = remember(songs) {
        songs.filter { com.melbetia.app.song.ChordSheet.isChordOnly(it.body) }
            .map { it.id }.toHashSet()
    }

    // Personal-only: songs you created or changed here, measured against the
    // saved master snapshot. A song missing from the snapshot is unsynced,
    // hence personal too. Empty snapshot (never synced) makes this a no-op.
    var personalOnly by remember { mutableStateOf(prefs.getBoolean("personal_only", false)) }
    // Keyed on libraryBusy as well as songs, so the stored snapshot is read again when an
    // operation starts or ends. Malformed or missing JSON yields null from runCatching; a missing
    // preference parses as an empty object. The result is used as a map from song id to a value
    // compared with updatedAt.
    val masterSnapshot = remember(songs, libraryBusy) {
        LibraryCodec.decodeDeleted(
            runCatching { org.json.JSONObject(prefs.getString("master_snapshot", "{}") ?: "{}") }.getOrNull(),
        )
    }
    // A song counts as personal when it has no snapshot entry or was updated after it. For
    // example, updatedAt 500 against 400 is personal, 500 against 500 is not, and an id absent
    // from the snapshot is personal.
    val personalIds = remember(songs, masterSnapshot) {
        songs.filter { song ->
            val last = masterSnapshot[song.id]
            last == null || song.updatedAt > last
        }.map { it.id }.toHashSet()
    }

    // Holds the one action waiting on the permission result. A new request replaces it.
    var pendingLan by remember { mutableStateOf<(() -> Unit)?>(null) }
    // On API 37+, reaching the home Pi over the LAN needs the local network
    // permission; ask for it on demand before a manual sync, export or import
    // when the Server box is blank.
    val lanLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val action = pendingLan
        // Cleared before running, so a later result cannot run the same action twice.
        pendingLan = null
        if (granted) action?.invoke()
        else libraryMessage = "Melbetia needs the Nearby devices permission to reach the home server."
    }
    fun withLan(action: () -> Unit) {
        // All three conditions must hold for a prompt. A non-blank server, an older SDK or an
        // already granted permission runs the action at once.
        val needsLan = serverText.isBlank() && android.os.Build.VERSION.SDK_INT >= 37 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                context, "android.permission.ACCESS_LOCAL_NETWORK",
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!needsLan) action()
        else {
            // Stored first because the launcher reports its result through the callback above, not
            // by returning.
            pendingLan = action
            lanLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
        }
    }

    // For example, "  Reel " becomes "reel", which then matches any title or artist containing it
    // in any case.
    val q = query.trim().lowercase()
    // Filters apply in order: chord-only, personal, then text. The survivors are ordered by
    // sortKey of the title, not by list order.
    val entries = songs
        .filter { !hideChordOnly || it.id !in chordOnlyIds }
        .filter { !personalOnly || it.id in personalIds }
        .filter { q.isEmpty() || it.title.lowercase().contains(q) || it.artist.lowercase().contains(q) }
        .sortedBy { sortKey(it.title) }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Title with Library and Add song beside it.
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Songs",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Reloads key and server from preferences on each opening, so the fields show what is
            // stored, including a key saved by an earlier sync.
            OutlinedButton(
                onClick = {
                    libraryMessage = ""
                    keyText = prefs.getString("sync_key", "") ?: ""
                    serverText = prefs.getString("sync_server", LibrarySync.DEFAULT_SERVER)
                        ?: LibrarySync.DEFAULT_SERVER
                    showLibrary = true
                },
            ) { Text("Library") }
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = onAdd) { Text("Add song") }
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            label = { Text("Search") },
            singleLine = true,
        )

        // Filter chips pinned above the list: always reachable regardless of
        // library size, while the list scrolls beneath it.
        if (chordOnlyIds.isNotEmpty() || masterSnapshot.isNotEmpty()) {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // The toggle is written to preferences at once so it survives restarts.
                if (chordOnlyIds.isNotEmpty()) FilterChip(
                    selected = hideChordOnly,
                    onClick = {
                        hideChordOnly = !hideChordOnly
                        prefs.edit().putBoolean("hide_chord_only", hideChordOnly).apply()
                    },
                    label = { Text("Hide chord-only tunes (${chordOnlyIds.size})") },
                )
                // With the chip hidden but personalOnly still true from preferences, the filter
                // above stays in effect.
                if (masterSnapshot.isNotEmpty()) FilterChip(
                    selected = personalOnly,
                    onClick = {
                        personalOnly = !personalOnly
                        prefs.edit().putBoolean("personal_only", personalOnly).apply()
                    },
                    label = { Text("Personal only (${personalIds.size})") },
                )
            }
        }

        // Two different empty states: no songs at all, versus songs that the filters and search
        // all exclude.
        if (songs.isEmpty()) {
            Text(
                "Nothing here yet. Tap Add song to paste in a chord sheet. Tunes you catch are kept under Catch > Recordings until you make them into songs.",
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else if (entries.isEmpty()) {
            Text(
                "No matches.",
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // Windowed, so a large library doesn't compose every row up front.
        LazyColumn(modifier = Modifier.fillMaxWidth(), content = {
            items(entries, key = { it.id }) { song ->
                TextButton(onClick = { onOpenSong(song) }, modifier = Modifier.fillMaxWidth()) {
                    // The artist is appended only when it is not blank, giving "Title · Artist" or
                    // just "Title".
                    Text(
                        if (song.artist.isBlank()) song.title else "${song.title} · ${song.artist}",
                        modifier = Modifier.fillMaxWidth(),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        })
    }

    // The dialog sits outside the Column, so it overlays the whole screen.
    if (showLibrary) {
        AlertDialog(
            onDismissRequest = { if (!libraryBusy) showLibrary = false },
            title = { Text("Song library") },
            text = {
                // Scrolls if the keyboard takes the space, so the result message
                // stays reachable under the long explanation.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        "Sync does both: it takes newer songs from the shared library on the " +
                            "home server and sends yours back. Import only brings things into this " +
                            "device, Export only sends. Songs and set lists are both shared. The " +
                            "newest edit wins, and nothing is deleted. The first Sync creates " +
                            "your own access key and gives you a copy of the master library to " +
                            "edit freely. Your key is remembered, including through app updates. " +
                            "To use the same library on another device, enter the same key there. " +
                            "Deleting a song or set deletes it from your copy on the next Sync. " +
                            "Blank the Server box to use the home Pi instead (home Wi-Fi only).",
                    )
                    Text(
                        "The master library and your personal copy live on the Melbetia " +
                            "server, so this works away from home too.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Every keystroke updates the state, LibrarySync and preferences together, so
                    // a sync started right after editing uses the new server.
                    OutlinedTextField(
                        value = serverText,
                        onValueChange = { v ->
                            serverText = v
                            LibrarySync.server = v
                            prefs.edit().putString("sync_server", v).apply()
                        },
                        label = { Text("Server") },
                        placeholder = { Text("blank = home Pi") },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        singleLine = true,
                        enabled = !libraryBusy,
                    )
                    // The key is trimmed before it is stored anywhere, so surrounding spaces never
                    // reach the state, LibrarySync or preferences.
                    OutlinedTextField(
                        value = keyText,
                        onValueChange = { v ->
                            keyText = v.trim()
                            LibrarySync.key = v.trim()
                            prefs.edit().putString("sync_key", v.trim()).apply()
                        },
                        label = { Text("Access key") },
                        placeholder = { Text("set on first Sync") },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        singleLine = true,
                        enabled = !libraryBusy,
                    )
                    // The busy text replaces any message; the message shows only once busy is
                    // false and it is not empty.
                    if (libraryBusy) {
                        Text("Working…", modifier = Modifier.padding(top = 8.dp))
                    } else if (libraryMessage.isNotEmpty()) {
                        Text(libraryMessage, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
                    }
                }
            },
            confirmButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Sync, Import and Export share the same pattern. withLan may defer the block
                    // until the permission result arrives, and a denial sets the message without
                    // ever setting busy.
                    TextButton(
                        onClick = {
                            withLan {
                            // Busy is set before the callback, so a done that runs synchronously
                            // still leaves busy false afterwards.
                            libraryBusy = true; libraryMessage = ""
                            onSyncLibrary { msg ->
                                libraryBusy = false
                                libraryMessage = msg
                                // The first Sync may have saved a new key; show it.
                                keyText = (prefs.getString("sync_key", "") ?: "")
                            }
                            }
                        },
                        enabled = !libraryBusy,
                    ) { Text("Sync") }
                    TextButton(
                        onClick = {
                            withLan {
                            libraryBusy = true; libraryMessage = ""
                            // The key is reloaded from preferences here too, in case the import
                            // stored one.
                            onImportLibrary { msg ->
                                libraryBusy = false
                                libraryMessage = msg
                                keyText = (prefs.getString("sync_key", "") ?: "")
                            }
                            }
                        },
                        enabled = !libraryBusy,
                    ) { Text("Import") }
                    TextButton(
                        onClick = {
                            withLan {
                            libraryBusy = true; libraryMessage = ""
                            // Same busy and message handling as Sync and Import, so only one of
                            // the three can be in progress at a time.
                            onExportLibrary { msg ->
                                libraryBusy = false
                                libraryMessage = msg
                                keyText = (prefs.getString("sync_key", "") ?: "")
                            }
                            }
                        },
                        enabled = !libraryBusy,
                    ) { Text("Export") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showLibrary = false }, enabled = !libraryBusy) { Text("Close") }
            },
        )
    }
}
