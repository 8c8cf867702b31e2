/*
 * Routes among the app's screens by one saved Screen value, turning view-model flows into screen
 * arguments and screen callbacks into view-model calls or navigation. Navigation state lives in
 * rememberSaveable, so it survives configuration changes: the screen, the chosen song and set ids,
 * the edit step offset, the perform position and the return flags. The microphone grant and
 * whether it was asked live in plain remember. Effects tie listening to the lifecycle and the
 * tuner switch, and a shared link, body or lyrics draft jumps to the editor. The access-key and
 * update dialogs draw over whichever screen is active, and several branches fall back to another
 * screen when the item they look up is missing.
 * MainActivity hosts it, keeping at most one pending shared link, shared body and connect key
 * read from incoming intents.
 */
package com.melbetia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melbetia.app.setlist.SetOps
import com.melbetia.app.song.ChordSheet
import com.melbetia.app.song.LibrarySync
import com.melbetia.app.ui.CatcherScreen
import com.melbetia.app.ui.PermissionScreen
import com.melbetia.app.ui.PerformBar
import com.melbetia.app.ui.PickSongsScreen
import com.melbetia.app.ui.RecordingsScreen
import com.melbetia.app.ui.ReviewScreen
import com.melbetia.app.ui.SetDetailScreen
import com.melbetia.app.ui.SetsScreen
import com.melbetia.app.ui.SongEditScreen
import com.melbetia.app.ui.SongViewScreen
import com.melbetia.app.ui.SongsScreen
import com.melbetia.app.update.AppUpdater

class MainActivity : ComponentActivity() {

    private val viewModel: CatcherViewModel by viewModels()

    /**
     * Each field holds at most one pending input, and null means nothing is waiting; a new share
     * overwrites one that was not yet consumed.
     */
    private var sharedLink by mutableStateOf<String?>(null)
    private var sharedBody by mutableStateOf<String?>(null)
    private var connectKey by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pick up a share that launched the app. Don't re-read a stored intent
        // on recreation. onNewIntent covers intents that arrive while
        // we're already alive.
        if (savedInstanceState == null) readShare(intent)

        setContent {
            MaterialTheme(
                colorScheme = if (isSystemInDarkTheme()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        dynamicDarkColorScheme(LocalContext.current) else darkColorScheme()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        dynamicLightColorScheme(LocalContext.current) else lightColorScheme()
                },
            ) {
                Surface(Modifier.fillMaxSize()) {
                    MelbetiaApp(
                        vm = viewModel,
                        sharedLink = sharedLink,
                        sharedBody = sharedBody,
                        onSharedUsed = { sharedLink = null },
                        onSharedBodyUsed = { sharedBody = null },
                        connectKey = connectKey,
                        onConnectKeyUsed = { connectKey = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the newest share.
        setIntent(intent)
        readShare(intent)
    }

    private fun readShare(i: Intent?) {
        if (i?.action == Intent.ACTION_VIEW) {
            val d = i.data ?: return
            // The key is kept only if LibrarySync.looksLikeKey accepts the trimmed value; every
            // other VIEW intent is ignored.
            if (d.scheme == "melbetia" && d.host == "connect") {
                val key = d.getQueryParameter("key")?.trim()
                if (LibrarySync.looksLikeKey(key)) connectKey = key
            }
            return
        }
        if (i?.action != Intent.ACTION_SEND || i.type != "text/plain") return
        val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return

        // Only the first http or https match counts, and replace then removes every occurrence of
        // that exact text.
        val url = Regex("""https?://\S+""").find(text)?.value
        val rest = if (url != null) text.replace(url, "") else text
        val restTrimmed = rest.trim()

        val isLinkShare = url != null && restTrimmed.length < 200 && '\n' !in restTrimmed

        if (isLinkShare) {
            sharedLink = url
            return
        }

        val rows = restTrimmed.lines().count { it.isNotBlank() }
        // Three or more nonblank rows, counted after the URL is removed, are kept as a shared
        // body.
        if (rows >= 3) {
            sharedBody = restTrimmed
        } else {
            // With fewer rows the share falls back to the link, which stays null when the text
            // held no URL.
            sharedLink = url
        }
    }
}

/**
 * The three incoming values each come with a callback that consumes them. sharedLink and
 * sharedBody are handed to the editor as prefill, and the editor reports them used. connectKey
 * drives the confirmation dialog until OK, Cancel or an outside tap calls onConnectKeyUsed.
 */
@Composable
fun MelbetiaApp(
    vm: CatcherViewModel,
    sharedLink: String?,
    sharedBody: String?,
    onSharedUsed: () -> Unit,
    onSharedBodyUsed: () -> Unit,
    connectKey: String?,
    onConnectKeyUsed: () -> Unit,
) {
    val ctx = LocalContext.current
    // The cast requires this composable to be hosted in a ComponentActivity and throws otherwise.
    // The activity is needed for the permission check, the rationale query and starting the
    // settings screen.
    val activity = ctx as ComponentActivity

    // Read once from the system at first composition; after that it changes only through the
    // launcher result below.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Tells "never asked" apart from "denied". Before any request the rationale query also returns
    // false, so without this flag a first-time user would be shown the permanently-denied variant.
    var asked by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Storing the result recomposes every branch that reads granted. That starts the catcher
        // on Catch, or the tuner when it was switched on while permission was missing.
        granted = it
        asked = true
    }

    // Songs is the start screen and the target of most fallbacks.
    var screen by rememberSaveable { mutableStateOf(Screen.Songs) }
    // Null means the editor opens a new, empty song rather than an existing one.
    var songId by rememberSaveable { mutableStateOf<String?>(null) }
    // Step offset applied to a saved song when it is opened in the editor. Zero edits the stored
    // key and body unchanged.
    var editSteps by rememberSaveable { mutableStateOf(0) }
    // Identifies the set shown by SetDetail, PickSongs and Perform; each looks it up again in the
    // current sets list.
    var setId by rememberSaveable { mutableStateOf<String?>(null) }
    // Position within the resolved songs of the set being performed. It is clamped at use, so it
    // may briefly hold -1 or a value past the end.
    var performIndex by rememberSaveable { mutableIntStateOf(0) }
    // True when the current Review session was opened from the library
    // (so back returns there) rather than from the live Catch flow.
    var reviewFromLibrary by rememberSaveable { mutableStateOf(false) }
    // Set when Edit song is opened with a lyrics draft: back/save return to
    // Review (while a take is open) instead of the song list.
    var lyricsFromReview by rememberSaveable { mutableStateOf(false) }
    // Session tuner: opt-in, and switched off when leaving the song pages.
    var tunerOn by rememberSaveable { mutableStateOf(false) }
    // Only the song view and perform screens show the tuner.
    val onSongPage = screen == Screen.ViewSong || screen == Screen.Perform
    // Keyed on the boolean, so it runs only on first composition and when the song-page status
    // flips. Moving between ViewSong and Perform keeps the tuner on.
    LaunchedEffect(onSongPage) { if (!onSongPage) tunerOn = false }
    // While started: the catcher listens on Catch, and the tuner listens on a
    // song page when it's enabled and permission is granted. Stopped when the
    // lifecycle stops or any of the keys change.
    LifecycleStartEffect(screen, granted, tunerOn) {
        // Listening is requested only when both conditions hold, so a denied permission never
        // reaches the view model's audio start.
        if (screen == Screen.Catch && granted) vm.startListening()
        if (onSongPage && tunerOn && granted) vm.startTuner()
        // Runs when the lifecycle stops or before the effect restarts on a key change. The tuner
        // is therefore always stopped before it is possibly started again.
        onStopOrDispose { vm.stopListening(); vm.stopTuner() }
    }
    // Holds the latest reading and error that both song pages display.
    val tuner by vm.tuner.collectAsStateWithLifecycle()
    // A shared link or body opens a new song in the editor.
    LaunchedEffect(sharedLink, sharedBody) {
        // Both null means nothing was shared, which is also the case on first composition without
        // a share.
        if (sharedLink != null || sharedBody != null) {
            // Clearing the id makes the editor treat the shared content as a new song.
            songId = null
            screen = Screen.EditSong
        }
    }

    // Each flow is collected only while the lifecycle is at least started, so values may pause
    // while the app is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val tunes by vm.saved.collectAsStateWithLifecycle()
    val songs by vm.songs.collectAsStateWithLifecycle()
    val sets by vm.sets.collectAsStateWithLifecycle()
    val edit by vm.edit.collectAsStateWithLifecycle()
    val lyrics by vm.lyrics.collectAsStateWithLifecycle()
    // A non-null draft carries a title and body for the editor; see the effect that reacts to it
    // below.
    val pendingLyrics by vm.lyricsDraft.collectAsStateWithLifecycle()

    // An access key handed in from outside: confirm, then connect this
    // device to that library.
    connectKey?.let { key ->
        var working by remember(key) { mutableStateOf(false) }
        // Stays null until useKey reports back. The callback's text then replaces the prompt, and
        // the buttons switch to a single OK.
        var result by remember(key) { mutableStateOf<String?>(null) }
        // While working, the dialog can't be dismissed by tapping outside, and both buttons are
        // disabled. The user therefore waits for useKey's callback.
        AlertDialog(
            onDismissRequest = { if (!working) onConnectKeyUsed() },
            title = {
                Text(if (result != null) "Library connected" else "Use this access key?")
            },
            text = {
                Text(
                    result ?: when {
                        // Only the last four characters of the key are ever shown, in the prompt
                        // below.
                        working -> "Connecting and syncing…"
                        else ->
                            "This will connect this device to the library with the key ending " +
                                "${key.takeLast(4)}. The songs and set lists on this device are " +
                                "merged with that library (the newest edit wins) and synced. " +
                                "Only continue if you opened this from your own Melbetia web library."
                    }
                )
            },
            confirmButton = {
                if (result != null) {
                    // After a result, OK is the only way out and consumes the key.
                    TextButton(onClick = onConnectKeyUsed) { Text("OK") }
                } else {
                    // Sets working before the call, so a second tap can't start another connect.
                    // The callback clears working and stores the message.
                    TextButton(
                        onClick = {
                            working = true
                            vm.useKey(key) { result = it; working = false }
                        },
                        enabled = !working,
                    ) { Text("Use key") }
                }
            },
            dismissButton = {
                if (result == null) {
                    // Cancel disappears once a result exists, leaving OK as the only choice.
                    TextButton(onClick = onConnectKeyUsed, enabled = !working) { Text("Cancel") }
                }
            },
        )
    }

    // Self-update: prompt when a newer version is available. If the installer
    // can't be started, its message stays visible in the dialog.
    val updateInfo by vm.update.collectAsStateWithLifecycle()
    // Free text from the view model. An empty string means no status to show, and the
    // "Downloading" prefix marks a download in progress.
    val updateStatus by vm.updateStatus.collectAsStateWithLifecycle()
    // A non-null update info is what opens the dialog; dismissUpdate is expected to clear it.
    updateInfo?.let { info ->
        val busy = updateStatus.startsWith("Downloading")
        // Outside taps and both buttons are blocked while the status starts with "Downloading".
        AlertDialog(
            onDismissRequest = { if (!busy) vm.dismissUpdate() },
            title = { Text("Update available") },
            text = {
                val mb = info.sizeBytes / 1_048_576.0
                val size = if (info.sizeBytes > 0) " (%.1f MB)".format(mb) else ""
                Text(
                    buildString {
                        // The size text comes from sizeBytes over 1,048,576. For example 5,242,880
                        // bytes gives " (5.0 MB)", while zero or a negative size adds nothing.
                        append("A newer version of Melbetia is ready$size.")
                        append(" Your songs and key are kept.")
                        // The status appears as a separate paragraph, so a failed install's
                        // message stays visible under the prompt.
                        if (updateStatus.isNotEmpty()) {
                            append("\n\n")
                            append(updateStatus)
                        }
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.downloadUpdate { apk ->
                            val error = AppUpdater.install(ctx, apk)
                            // install returns an error message or null. On error the dialog stays
                            // open with the message; on success it closes.
                            if (error != null) vm.setUpdateMessage(error) else vm.dismissUpdate()
                        }
                    },
                    enabled = !busy,
                ) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = { vm.dismissUpdate() }, enabled = !busy) { Text("Later") }
            },
        )
    }
    // A lyrics draft arriving opens the editor; back/save return to Review.
    LaunchedEffect(pendingLyrics) {
        // Null means no draft is waiting; a new non-null value re-triggers the effect.
        if (pendingLyrics != null) {
            // Makes both leaving paths of the editor return to Review rather than the song list.
            lyricsFromReview = true
            // The draft always becomes a new song, never an edit of the one last viewed.
            songId = null
            screen = Screen.EditSong
        }
    }

    // Leaving Review cancels the edit and returns to where it was opened
    // from. Shared by system back and the on-screen exit.
    fun leaveReview() {
        // Drops the open take's unsaved changes before navigating.
        vm.cancelEdit()
        // The flag is set by whichever path opened Review: Recordings sets it, and Save take and
        // Continue clear it.
        screen = if (reviewFromLibrary) Screen.Recordings else Screen.Catch
    }

    // Leave the song editor: to Review when the lyrics flow has a take open,
    // else to the song's page or the song list.
    fun leaveEditSong(fromSong: Boolean) {
        // Returns to Review only while a take is still open. For example, with lyricsFromReview
        // true but edit null and fromSong false, the editor goes to Songs.
        screen = if (lyricsFromReview && edit != null) Screen.Review
            else if (fromSong) Screen.ViewSong
            else Screen.Songs
        // Cleared on every exit, so a later, unrelated edit doesn't jump to Review.
        lyricsFromReview = false
        // Called on every editor exit, whether saved, cancelled or backed out.
        vm.captureSongDone()
    }

    // System back navigates in-app instead of exiting; on Songs the system
    // default applies. From Review, back leaves the review.
    BackHandler(enabled = screen != Screen.Songs) {
        // Each branch mirrors the matching screen's own back button, so system back and on-screen
        // back land in the same place.
        when (screen) {
            Screen.Review -> leaveReview()
            // A non-null songId means an existing song was being edited, so back returns to its
            // page.
            Screen.EditSong -> leaveEditSong(songId != null)
            // Both screens belong to a set and return to its detail.
            Screen.Perform, Screen.PickSongs -> screen = Screen.SetDetail
            // Leaving a set returns to the list of sets.
            Screen.SetDetail -> screen = Screen.Sets
            // Recordings is reached from Catch, so back goes there.
            Screen.Recordings -> screen = Screen.Catch
            else -> screen = Screen.Songs
        }
    }

    // The three screens that have their own tab.
    val tabScreen = screen == Screen.Songs || screen == Screen.Sets || screen == Screen.Catch
    // Recordings keeps the bar visible even though it has no tab of its own.
    val showTabs = tabScreen || screen == Screen.Recordings

    // The bottom bar is drawn only on tab screens, and the content is padded so it isn't hidden
    // behind the bar.
    Scaffold(
        bottomBar = {
            if (showTabs) {
                // Selecting a tab only changes screen. Song, set and edit state stay as they were.
                NavigationBar {
                    NavigationBarItem(
                        selected = screen == Screen.Songs,
                        onClick = { screen = Screen.Songs },
                        icon = { Icon(Icons.Default.LibraryMusic, null) },
                        label = { Text("Songs") },
                    )
                    NavigationBarItem(
                        selected = screen == Screen.Sets,
                        onClick = { screen = Screen.Sets },
                        icon = { Icon(Icons.AutoMirrored.Filled.QueueMusic, null) },
                        label = { Text("Sets") },
                    )
                    // Highlighted for Recordings too, because Recordings is part of the Catch
                    // flow.
                    NavigationBarItem(
                        selected = screen == Screen.Catch || screen == Screen.Recordings,
                        onClick = { screen = Screen.Catch },
                        icon = { Icon(Icons.Default.GraphicEq, null) },
                        label = { Text("Catch") },
                    )
                }
            }
        },
    ) { padding ->
        val pad = Modifier.padding(padding)
        // Each branch reads the current lists, so edits made through the view model appear once
        // its flows emit.
        when (screen) {
            // The import, export and sync callbacks pass their argument straight to the view model
            // without changing the screen.
            Screen.Songs -> SongsScreen(
                songs = songs,
                onOpenSong = { songId = it.id; screen = Screen.ViewSong },
                onAdd = { songId = null; editSteps = 0; screen = Screen.EditSong },
                onImportLibrary = { vm.importLibrary(it) },
                onExportLibrary = { vm.exportLibrary(it) },
                onSyncLibrary = { vm.syncLibrary(it) },
                modifier = pad,
            )
            Screen.ViewSong -> {
                // The song is looked up by id on every recomposition, so the page always shows the
                // latest saved copy.
                val s = songs.firstOrNull { it.id == songId }
                if (s == null) {
                    // Happens when songId is null or the song was deleted. Assigning during
                    // composition triggers another pass that shows the list.
                    screen = Screen.Songs
                } else {
                    // onEdit carries the step offset shown on the page, so the editor opens in
                    // that key.
                    SongViewScreen(
                        song = s,
                        onEdit = { t ->
                            editSteps = t
                            screen = Screen.EditSong
                        },
                        onBack = { screen = Screen.Songs },
                        modifier = pad,
                        tuning = tunerOn && granted,
                        onToggleTuner = {
                            tunerOn = !tunerOn
                            if (tunerOn && !granted) {
                                // The tuner stays switched on, and once the grant arrives the
                                // lifecycle effect starts it.
                                launcher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        tuned = tuner.reading,
                        tunerError = tuner.error,
                        // Persist a changed on-song key.
                        onSaveKey = { t ->
                            vm.saveSong(
                                s.copy(
                                    key = ChordSheet.transposeKey(s.key, t),
                                    body = ChordSheet.transposeBody(s.body, t),
                                )
                            )
                        },
                    )
                }
            }
            // A missing or null songId yields existing = null, and the editor then creates a new
            // song.
            Screen.EditSong -> {
                // A saved song opened at a non-zero step offset is edited in
                // its transposed key and body; the banner says so.
                val existing = songs.firstOrNull { it.id == songId }
                    ?.let { existing ->
                        if (editSteps == 0) {
                            // Zero steps hands over the stored song itself.
                            existing
                        } else {
                            // The same step count transposes both key and body, keeping the key
                            // line and chords in agreement.
                            existing.copy(
                                key = ChordSheet.transposeKey(existing.key, editSteps),
                                body = ChordSheet.transposeBody(existing.body, editSteps),
                            )
                        }
                    }
                // The warning appears only for an existing song opened at a non-zero offset.
                val rekeyNote = when {
                    existing != null && editSteps != 0 ->
                        "Editing in the key you chose. Saving keeps the song in this key."
                    else -> null
                }
                // onSave returns the save error. The editor is left only when saveSong reports
                // none, so a failed save keeps the user's text in place.
                // Fresh editor state for each song id: a share that arrives while a saved song is
                // being edited clears the id and so opens a new song that takes the share.
                key(songId) {
                    SongEditScreen(
                        song = existing,
                        onSave = { s ->
                            vm.saveSong(s).also { error ->
                                if (error == null) leaveEditSong(existing != null)
                            }
                        },
                        onCancel = { leaveEditSong(existing != null) },
                        onDelete = existing?.let {
                            {
                                // After deletion the page for this id can't be shown, so the id is
                                // cleared and the list opened.
                                vm.deleteSong(it.id)
                                songId = null
                                screen = Screen.Songs
                            }
                        },
                        modifier = pad.imePadding(),
                        initialLink = sharedLink,
                        onInitialLinkUsed = onSharedUsed,
                        initialBody = pendingLyrics?.body ?: sharedBody,
                        onInitialBodyUsed = {
                            if (pendingLyrics != null) vm.lyricsDraftUsed() else onSharedBodyUsed()
                        },
                        initialTitle = pendingLyrics?.title?.ifBlank { "Untitled" },
                        note = rekeyNote,
                    )
                }
            }
            // Creating a set opens it straight away using the id createSet returns.
            Screen.Sets -> SetsScreen(
                sets = sets,
                songs = songs,
                onOpen = { setId = it.id; screen = Screen.SetDetail },
                onNew = { name ->
                    setId = vm.createSet(name)
                    screen = Screen.SetDetail
                },
                modifier = pad,
            )
            // Looked up on each pass. A deleted set or null id sends the user back to the set
            // list.
            Screen.SetDetail -> {
                val s = sets.firstOrNull { it.id == setId }
                // Assigning screen here recomposes into the set list.
                if (s == null) {
                    screen = Screen.Sets
                } else {
                    // Every edit goes through updateSet with a pure function of the current set,
                    // using the index positions shown in the list.
                    SetDetailScreen(
                        set = s,
                        songs = songs,
                        onRename = { name -> vm.updateSet(s.id) { it.copy(name = name.trim()) } },
                        onMove = { from, to ->
                            vm.updateSet(s.id) { SetOps.move(it, from, to - from) }
                        },
                        onRemove = { i ->
                            vm.updateSet(s.id) { SetOps.remove(it, i) }
                        },
                        onSteps = { i, step ->
                            vm.updateSet(s.id) { SetOps.setSteps(it, i, (it.entries.getOrNull(i)?.steps ?: 0) + step) }
                        },
                        onAdd = { screen = Screen.PickSongs },
                        onPerform = {
                            performIndex = 0
                            screen = Screen.Perform
                        },
                        onDelete = {
                            vm.deleteSet(s.id)
                            setId = null
                            screen = Screen.Sets
                        },
                        onBack = { screen = Screen.Sets },
                        modifier = pad,
                    )
                }
            }
            // When setId is null the add is skipped, but the screen still returns to set detail,
            // which then falls back to the set list.
            Screen.PickSongs -> PickSongsScreen(
                songs = songs,
                onDone = { ids ->
                    setId?.let { vm.updateSet(it) { set -> SetOps.add(set, ids) } }
                    screen = Screen.SetDetail
                },
                onBack = { screen = Screen.SetDetail },
                modifier = pad,
            )
            // Perform depends on both the set and the songs it points to.
            Screen.Perform -> {
                val s = sets.firstOrNull { it.id == setId }
                // Entries whose song no longer exists are skipped, but each Triple keeps the
                // entry's original index. For entries [A, missing, B], position 1 shows B and its
                // step changes go to entry 2.
                val resolved = s?.entries?.mapIndexedNotNull { i, e ->
                    songs.firstOrNull { it.id == e.songId }?.let { Triple(i, e, it) }
                } ?: emptyList()
                // An empty or missing set can't be performed, so the user goes back to detail,
                // which handles a missing set itself.
                if (s == null || resolved.isEmpty()) {
                    screen = Screen.SetDetail
                } else {
                    // Clamps stale or out-of-range positions. With three songs, performIndex 4
                    // shows index 2, and a Previous tap at 0 that stored -1 shows index 0.
                    val i = performIndex.coerceIn(0, resolved.lastIndex)
                    val (entryIndex, entry, song) = resolved[i]
                    // Keying on song and position gives each step a fresh SongViewScreen. Its own
                    // state is rebuilt, and the entry's initialSteps applies again, even when the
                    // same song appears twice.
                    key(song.id, i) {
                        SongViewScreen(
                            song = song,
                            initialSteps = entry.steps,
                            onEdit = null, // performing doesn't edit
                            onBack = { screen = Screen.SetDetail },
                            modifier = pad,
                            // Per-setlist-position: persists this occurrence's
                            // steps; duplicate songs keep independent values.
                            onStepsChange = { steps ->
                                vm.updateSet(s.id) { SetOps.setSteps(it, entryIndex, steps) }
                            },
                            footer = {
                                PerformBar(
                                    index = i,
                                    total = resolved.size,
                                    nextTitle = resolved.getOrNull(i + 1)?.third?.title,
                                    onPrev = { performIndex = i - 1 },
                                    onNext = { performIndex = i + 1 },
                                )
                            },
                            tuning = tunerOn && granted,
                            onToggleTuner = {
                                tunerOn = !tunerOn
                                if (tunerOn && !granted) {
                                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                            tuned = tuner.reading,
                            tunerError = tuner.error,
                        )
                    }
                }
            }
            // Catch shows the permission screen until access is granted; the listening effect
            // needs the same grant.
            Screen.Catch -> if (!granted) {
                // Denied without a rationale after a request counts as permanent. Only the
                // settings screen can grant it then, so the screen offers that instead of asking.
                val permanentlyDenied = asked && !activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.RECORD_AUDIO
                )
                // Returning from settings doesn't update granted here; only a launcher result
                // does.
                PermissionScreen(
                    permanentlyDenied = permanentlyDenied,
                    onRequest = { launcher.launch(Manifest.permission.RECORD_AUDIO) },
                    onOpenSettings = {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.packageName, null)
                            )
                        )
                    },
                    modifier = pad,
                )
            } else {
                // recordingCount uses the saved recordings list, the same one Recordings displays.
                CatcherScreen(
                    state = state,
                    recordingCount = tunes.size,
                    onTogglePause = { vm.togglePause() },
                    onToggleRecord = { vm.toggleRecord() },
                    onSaveTake = {
                        if (vm.beginSave()) {
                            // beginSave returns whether a take was prepared; on false the screen
                            // stays on Catch.
                            reviewFromLibrary = false
                            screen = Screen.Review
                        }
                    },
                    onOpenRecordings = { screen = Screen.Recordings },
                    onSetKey = { vm.setKey(it) },
                    onHoldFrames = { vm.setHoldFrames(it) },
                    onEditLogChord = { startMs, chord -> vm.editLogChord(startMs, chord) },
                    onNewSong = { vm.newSong() },
                    modifier = pad,
                )
            }
            // Opening a saved recording marks Review as coming from the library, so leaving
            // returns here.
            Screen.Recordings -> RecordingsScreen(
                recordings = tunes,
                onOpen = {
                    vm.openSaved(it.id)
                    reviewFromLibrary = true
                    screen = Screen.Review
                },
                onBack = { screen = Screen.Catch },
                modifier = pad,
            )
            // The take being reviewed comes from the view model's edit flow, not from a saved id.
            Screen.Review -> {
                val e = edit
                // Discarding or finishing the take clears edit, and this branch then sends the
                // user to Recordings.
                if (e == null) {
                    screen = Screen.Recordings
                } else {
                    // All field changes go through updateEdit with a copy, so the view model holds
                    // the only copy of the take being reviewed.
                    ReviewScreen(
                        state = e,
                        onRename = { n -> vm.updateEdit { it.copy(name = n) } },
                        onDraft = { d -> vm.updateEdit { it.copy(draft = d) } },
                        onRedetect = { vm.redetectParts() },
                        onDiscard = { vm.cancelEdit() },
                        onSave = {
                            vm.saveEdit().also { error ->
                                if (error == null) screen = Screen.Recordings
                            }
                        },
                        onExit = { leaveReview() },
                        // Delete only exists for an already-saved take.
                        onDelete = e.id?.let { id ->
                            {
                                // After deletion the take is gone, so the screen moves to the
                                // library list.
                                vm.deleteSaved(id)
                                screen = Screen.Recordings
                            }
                        },
                        // Withheld while the take's audio is busy.
                        previewAudio = if (e.audioBusy) null else vm.audioFile(e.audio),
                        onKeepAudio = { keep -> vm.updateEdit { it.copy(keepAudio = keep) } },
                        onExport = { vm.exportAudio(e.audio, e.name) },
                        lyrics = lyrics,
                        lyricsModelInstalled = vm.lyricsModelInstalled(),
                        onMakeLyrics = { vm.makeLyrics() },
                        onCancelLyrics = { vm.cancelLyrics() },
                        onDismissLyricsError = { vm.dismissLyricsError() },
                        // Continuing needs a take already saved.
                        onContinue = if (e.id != null) {
                            {
                                // continueCapture returns whether capture could resume; only then
                                // does the screen switch to Catch, as a live session.
                                if (vm.continueCapture()) {
                                    reviewFromLibrary = false
                                    screen = Screen.Catch
                                }
                            }
                        } else {
                            // A take that hasn't been saved gets no Continue action.
                            null
                        },
                        modifier = pad,
                    )
                }
            }
        }
    }
}
