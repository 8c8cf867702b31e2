/*
 * Holds the app's screen state and runs every long job behind it: live chord capture with an
 * optional audio recording, a tuner, speech-to-lyrics runs, tune and song editing, and library
 * sync with a server. Audio windows from AudioCapture go to the ChordEngine. beginSave turns its
 * tracker segments into an EditState, and saveEdit turns that into a SavedTune. continueCapture
 * loads a saved tune back into the tracker, so the next beginSave appends to it. Recording state
 * is shared between the capture coroutine and UI calls under recLock. Songs and sets are persisted
 * on every change, and sync merges them with the server's copy before adopting or uploading the
 * result.
 */
package com.melbetia.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetia.app.audio.AacRecorder
import com.melbetia.app.audio.AudioCapture
import com.melbetia.app.audio.AudioStore
import com.melbetia.app.dsp.Chord
import com.melbetia.app.dsp.ChordEngine
import com.melbetia.app.dsp.Key
import com.melbetia.app.dsp.Progression
import com.melbetia.app.dsp.Segment
import com.melbetia.app.lyrics.AudioDecoder
import com.melbetia.app.lyrics.ChordAt
import com.melbetia.app.lyrics.LyricSheet
import com.melbetia.app.lyrics.ModelStore
import com.melbetia.app.lyrics.WhisperEngine
import com.melbetia.app.setlist.SetList
import com.melbetia.app.setlist.SetOps
import com.melbetia.app.setlist.SetRepository
import com.melbetia.app.song.DeletedStore
import com.melbetia.app.song.Library
import com.melbetia.app.song.LibraryCodec
import com.melbetia.app.song.LibraryMerge
import com.melbetia.app.song.LibrarySync
import com.melbetia.app.song.Song
import com.melbetia.app.song.SongRepository
import com.melbetia.app.tune.Draft
import com.melbetia.app.tune.LogEntry
import com.melbetia.app.tune.SavedTune
import com.melbetia.app.tune.TuneDraft
import com.melbetia.app.tune.TuneRepository
import com.melbetia.app.tuner.LiteTuner
import com.melbetia.app.tuner.TunerReading
import com.melbetia.app.update.AppUpdater
import com.melbetia.app.update.UpdateInfo
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Each public StateFlow is fed by a private MutableStateFlow that only this class writes. The
 * lists in _saved, _songs and _sets are kept newest first and written to their repository right
 * after each change.
 */
class CatcherViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One engine lives as long as the view model, so its tracker keeps the captured segments
     * across pause, stop and continue until newSong or the save of a continued tune clears it.
     */
    private val engine = ChordEngine(AudioCapture.SAMPLE_RATE, AudioCapture.WINDOW, AudioCapture.HOP_MS, 3)
    private val repo = TuneRepository(app)
    private val _state = MutableStateFlow(CatcherState())
    val state: StateFlow<CatcherState> = _state.asStateFlow()

    /**
     * Loaded synchronously at construction, so the saved list is filled before any coroutine runs.
     */
    private val _saved = MutableStateFlow(repo.load())
    val saved: StateFlow<List<SavedTune>> = _saved.asStateFlow()

    /**
     * Non-null while a tune is open in the editor. beginSave, openSaved and updateEdit set it;
     * saveEdit, cancelEdit, deleteSaved and continueCapture clear it.
     */
    private val _edit = MutableStateFlow<EditState?>(null)
    val edit: StateFlow<EditState?> = _edit.asStateFlow()

    /** The tune being continued, so the next save goes back onto it. */
    private var base: EditState? = null
    /**
     * The capture coroutine; startListening will not launch a second one while this is active.
     */
    private var job: Job? = null

    /** Writes the session's audio while recording is on. */
    private var recorder: AacRecorder? = null
    /**
     * A pending request for a recording. It is read by the capture coroutine, which opens the
     * recorder on its next window, so a take always begins at a window boundary.
     */
    @Volatile private var wantRecord = false
    /**
     * Engine time at which the recorder opened. Subtracting it from a segment's start gives that
     * chord's position in the audio file.
     */
    private var recStartEngineMs = 0L
    /**
     * Last duration pushed to the state, used to throttle the readout in the capture loop.
     */
    private var lastRecMsShown = 0L
    /**
     * Guards the recorder, the wantRecord check and finishedRecMs between the capture coroutine
     * and calls from the UI.
     */
    private val recLock = Any()

    /** Set while a lyrics run has produced a song that has not been saved yet. */
    private var captureSongPending = false

    /** Where a continued capture resumed on the timeline. */
    private var resumeMs = 0L

    /**
     * Songs load at construction and are sorted by descending updatedAt, so the most recently
     * changed song comes first.
     */
    private val songRepo = SongRepository(app)
    private val deletedStore = DeletedStore(app)
    private val _songs = MutableStateFlow(songRepo.load().sortedBy { -it.updatedAt })
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    /**
     * Resolved from AudioStore on every access rather than cached.
     */
    private val currentFile: File
        get() = AudioStore.current(getApplication())

    /**
     * A second tap stops the recording whether the recorder has opened or is only requested. A
     * first tap registers a request only while capture runs unpaused; otherwise it is ignored.
     */
    fun toggleRecord() {
        if (wantRecord || recorder != null) {
            stopRecording()
        } else if (job?.isActive == true && !_state.value.paused) {
            wantRecord = true
        }
    }

    /** Opens the recorder once recording has been asked for; startMs is the engine time it begins at. */
    private fun startRecorder(startMs: Long) {
        // The lock makes this check-and-open atomic against stopRecording, so a stop cannot slip
        // between the check and assigning recorder.
        synchronized(recLock) {
            if (!wantRecord || recorder != null) return
            // Any earlier session take is removed first, so the new take starts from an empty
            // file.
            runCatching { currentFile.delete() }
            // If construction fails, the request is cleared, so the capture loop does not retry on
            // every window.
            val r = runCatching { AacRecorder(currentFile, AudioCapture.SAMPLE_RATE) }.getOrNull()
            if (r == null) {
                wantRecord = false
                _state.update { it.copy(error = "Couldn't start recording") }
                return
            }
            recorder = r
            // The counters restart for the new take, so the readout and recordingReady describe
            // only this recording.
            recStartEngineMs = startMs
            finishedRecMs = 0
            lastRecMsShown = 0
            _state.update { it.copy(recording = true, recMs = 0) }
        }
    }

    /** Length of the last finished recording. */
    private var finishedRecMs = 0L

    /**
     * Can be called with no recorder; it still clears a pending request. The duration is read
     * before finish, so the reported length matches what was fed.
     */
    fun stopRecording() {
        synchronized(recLock) {
            wantRecord = false
            val r = recorder ?: return
            recorder = null
            val duration = r.durationMs
            // A failing finish is swallowed; the state still drops the recording flag and keeps
            // the length.
            runCatching { r.finish() }
            finishedRecMs = duration
            _state.update { it.copy(recording = false, recMs = duration) }
        }
    }

    /** A take still recording when the view model goes is finished, so its file is whole. */
    override fun onCleared() = stopRecording()

    /** Stop and delete this session's recording. */
    private fun discardRecording() {
        // Stopping first releases the file before it is deleted.
        stopRecording()
        runCatching { currentFile.delete() }
        finishedRecMs = 0
        _state.update { it.copy(recMs = 0) }
    }

    /** True when this session actually captured something worth preserving. */
    private fun recordingReady(): Boolean =
        finishedRecMs > 500 && currentFile.exists()

    /** Whether the speech model has been downloaded yet. */
    fun lyricsModelInstalled(): Boolean = ModelStore.isInstalled(getApplication())

    private val _lyrics = MutableStateFlow<LyricsState>(LyricsState.Idle)
    val lyrics: StateFlow<LyricsState> = _lyrics.asStateFlow()

    /** Set when make-lyrics finishes: the new song, for the song screen to open. */
    private val _lyricsDraft = MutableStateFlow<LyricsDraft?>(null)
    val lyricsDraft: StateFlow<LyricsDraft?> = _lyricsDraft.asStateFlow()

    /**
     * Called by the song screen after opening the draft, so the same draft is not opened twice.
     */
    fun lyricsDraftUsed() { _lyricsDraft.value = null }

    /** Ids of songs that are kept out of uploads to the master library. */
    private fun heldOffMaster(): Set<String> =
        syncPrefs.getStringSet("off_master_ids", emptySet()) ?: emptySet()

    fun captureSongDone() {
        captureSongPending = false
    }

    fun dismissLyricsError() {
        // Only a failure is cleared, so a running download or transcription keeps showing its
        // progress.
        if (_lyrics.value is LyricsState.Failed) _lyrics.value = LyricsState.Idle
    }

    /**
     * Checked between the stages of makeLyrics and polled by the model download, because the work
     * runs on a background thread where the stages do not see job cancellation by themselves.
     */
    @Volatile private var lyricsCancelled = false

    /**
     * Set only while an engine exists for a run, so cancelLyrics can stop a transcription in
     * progress.
     */
    @Volatile private var whisper: WhisperEngine? = null

    /**
     * Cancels on three fronts at once: the flag for stage checks, the engine for a transcription
     * under way, and the job for suspension points. A Failed state is left for the user to
     * dismiss.
     */
    fun cancelLyrics() {
        lyricsCancelled = true
        whisper?.cancel()
        lyricsJob?.cancel()
        if (_lyrics.value !is LyricsState.Failed) _lyrics.value = LyricsState.Idle
    }

    private var lyricsJob: Job? = null

    /** Transcribe the tune's recording and lay its chords over the words as a new song draft. */
    fun makeLyrics() {
        // Returns without effect when no tune is open, when its recording is missing or when a run
        // is still going. A null or completed lyricsJob lets a new run start.
        val e = _edit.value ?: return
        val file = audioFile(e.audio) ?: return
        if (lyricsJob?.isCompleted == false) return
        lyricsCancelled = false

        // Capture what the coroutine needs from the edit, then work off-screen.
        val offsetMs = e.audio?.offsetMs ?: 0L
        val log = e.log
        val title = e.name

        lyricsJob = viewModelScope.launch(Dispatchers.Default) {
            val app = getApplication<Application>()
            try {
                // The model is downloaded on first use, reporting percent; the download stops if
                // the cancel flag is raised.
                if (!ModelStore.isInstalled(app)) {
                    _lyrics.value = LyricsState.Downloading(0)
                    ModelStore.download(app, { lyricsCancelled }) { percent ->
                        _lyrics.value = LyricsState.Downloading(percent)
                    }
                }
                // The flag is checked again here, since the download may have ended because of a
                // cancel.
                if (lyricsCancelled) { _lyrics.value = LyricsState.Idle; return@launch }

                _lyrics.value = LyricsState.Working(0)
                // Audio is decoded to 16 kHz samples, then raised in place if quiet, before
                // transcription.
                val pcm = AudioDecoder.decode16k(file)
                boostQuiet(pcm)

                if (lyricsCancelled) { _lyrics.value = LyricsState.Idle; return@launch }

                // The engine is created fresh for each run and closed in the finally block below.
                val words = WhisperEngine(ModelStore.file(app).path).let { engine ->
                    whisper = engine
                    // Cancel may have landed before the engine existed; honour it now.
                    if (lyricsCancelled) engine.cancel()
                    try {
                        if (!engine.loaded) throw IllegalStateException(
                            "The speech model couldn't be loaded. Try deleting it and downloading again."
                        )
                        val start = System.nanoTime()
                        // Transcribes in chunks and reports percent as it goes. A null result is
                        // treated below as a failure.
                        engine.transcribeChunked(pcm, 4) { percent ->
                            _lyrics.value = LyricsState.Working(percent)
                        }.also {
                            Log.i(
                                "TuneWhisper",
                                "Transcribed ${pcm.size / AudioDecoder.TARGET_RATE}s of audio in " +
                                    "${(System.nanoTime() - start) / 1_000_000_000}s, ${it?.size} words"
                            )
                        }
                    } finally {
                        // Cleared before close in finally, so the engine is released whether
                        // transcription returns, throws or is cancelled.
                        whisper = null
                        engine.close()
                    }
                }
                if (words == null || lyricsCancelled) {
                    _lyrics.value = if (lyricsCancelled) LyricsState.Idle
                        else LyricsState.Failed("Transcription failed")
                    return@launch
                }

                // Throws if the job was cancelled during transcription, so a cancelled run never
                // produces a draft.
                ensureActive()
                // The user may have closed the editor meanwhile; the words are then dropped.
                if (_edit.value == null) {
                    _lyrics.value = LyricsState.Idle
                    return@launch
                }
                // Each chord is moved from tune time into the recording by adding the audio offset
                // and converting to seconds. A log entry at 2,000 ms with an offset of 500 ms
                // lands at 2.5 s. Anything before the start is clamped to 0.
                val chords = log.map { ChordAt(it.chord.name, ((it.startMs + offsetMs) / 1000f).coerceAtLeast(0f)) }
                val body = LyricSheet.build(words, chords)

                _lyrics.value = LyricsState.Idle
                // Marks the draft, so saveSong holds the new song off the master library.
                captureSongPending = true
                _lyricsDraft.value = LyricsDraft(title, body)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: InterruptedException) {
                _lyrics.value = LyricsState.Idle
            } catch (t: Throwable) {
                // An error that follows a user cancel returns to Idle instead of showing a
                // failure.
                _lyrics.value = if (lyricsCancelled) LyricsState.Idle
                    else LyricsState.Failed(t.message ?: "Couldn't get lyrics")
            }
        }
    }

    /**
     * Lift a quiet recording into Whisper's working range. The level is taken from samples
     * spread over the whole recording, and the audio is left alone when it is already loud enough.
     */
    private fun boostQuiet(pcm: FloatArray) {
        if (pcm.isEmpty()) return
        // Samples about 20,000 points. For 1,000,000 samples the step is 50, giving 20,000 values;
        // shorter input uses every sample.
        val step = max(1, pcm.size / 20_000)
        // Ceiling division covers the last partial step, and it * step always stays below
        // pcm.size.
        val loud = FloatArray((pcm.size + step - 1) / step) { abs(pcm[it * step]) }
        loud.sort()
        // A high percentile ignores isolated clicks.
        val level = loud[(loud.size * 0.995).toInt().coerceAtMost(loud.size - 1)]
        if (level < 0.0005f) return // Near silence: nothing to boost
        // The gain lifts that level to 0.7, held between 1 and 20. A level of 0.07 gives 10, a
        // level of 0.01 gives 20 (capped from 70), and a level above 0.7 gives 1.
        val gain = (0.7f / level).coerceIn(1f, 20f)
        Log.i("TuneWhisper", "Level $level, gain $gain")
        // A gain at or below 1.05 changes too little to be worth a pass over the audio.
        if (gain <= 1.05f) return
        // Clamping to the range -1 to 1 keeps boosted peaks in range; the array is changed in
        // place.
        for (i in pcm.indices) pcm[i] = (pcm[i] * gain).coerceIn(-1f, 1f)
    }

    /**
     * Returns an error message, or null on success. A blank id means a new song with a random id.
     * An existing id replaces its old entry, and the fresh updatedAt moves the song to the front.
     */
    fun saveSong(song: Song): String? {
        if (song.title.isBlank()) return "Give the song a title"
        val isNew = song.id.isBlank()
        val id = song.id.ifBlank { UUID.randomUUID().toString() }
        val saved = song.copy(
            id = id,
            title = song.title.trim(),
            artist = song.artist.trim(),
            updatedAt = System.currentTimeMillis()
        )
        // A song first saved from a lyrics run is held off the master library.
        if (isNew && captureSongPending) {
            // The id joins the preference set, so forUpload leaves the song out whenever the
            // server is master.
            val ids = heldOffMaster()
            syncPrefs.edit().putStringSet("off_master_ids", ids + saved.id).apply()
            captureSongPending = false
        }
        _songs.value = (_songs.value.filter { it.id != saved.id } + saved)
            .sortedBy { -it.updatedAt }
        songRepo.save(_songs.value)
        return null
    }

    /**
     * Current songs and sets with the stored deletion record, as the local side of every merge.
     */
    private fun localLibrary(): Library =
        Library(_songs.value, _sets.value, deletedStore.load())

    /** When the server treats this upload as the master library, songs held off master stay out of it. */
    private fun forUpload(lib: Library, remote: LibrarySync.Remote): Library {
        // Songs are held back only when the server treats this upload as master and the held set
        // is not empty.
        if (!remote.isMaster) return lib
        val held = heldOffMaster()
        if (held.isEmpty()) return lib
        return lib.copy(songs = lib.songs.filter { it.id !in held })
    }

    /**
     * Replaces the in-memory lists with the merged library and persists songs, sets and deletions
     * together.
     */
    private fun adopt(lib: Library) {
        _songs.value = lib.songs
        songRepo.save(lib.songs)
        _sets.value = lib.sets
        setRepo.save(lib.sets)
        deletedStore.save(lib.deleted)
    }

    /** Merge a remote library into this device's and keep the result. */
    private suspend fun mergeIn(remote: Library): Combined = withContext(Dispatchers.Main) {
        val combined = combine(localLibrary(), remote)
        adopt(combined.library)
        combined
    }

    /**
     * Carries the merged library and the per-kind merge results, whose added and updated counts
     * feed the user messages. removed is the number of entries that deletions dropped.
     */
    private class Combined(
        val library: Library,
        val songs: LibraryMerge.Merged<Song>,
        val sets: LibraryMerge.Merged<SetList>,
        val removed: Int
    )

    /**
     * Songs and sets merge separately, deletion records are unioned, and then deletions are
     * applied. The added and updated counts describe what the second library brings to the first,
     * which is why export passes the server's view first.
     */
    private fun combine(mine: Library, theirs: Library): Combined {
        val songs = LibraryMerge.merge(mine.songs, theirs.songs)
        val sets = LibraryMerge.mergeSets(mine.sets, theirs.sets)
        val merged = Library(songs.items, sets.items, LibraryMerge.mergeDeleted(mine.deleted, theirs.deleted))
        val cleaned = merged.withDeletions()
        /**
         * For example, 10 songs and 3 sets before deletions and 9 and 3 after gives 1 removed.
         */
        val removed = (merged.songs.size + merged.sets.size) - (cleaned.songs.size + cleaned.sets.size)
        return Combined(cleaned, songs, sets, removed)
    }

    /**
     * Holds the sync server, access key, held-off ids and master snapshot. It is declared above
     * the init block that reads it, since Kotlin runs initialisers and init blocks in source
     * order.
     */
    private val syncPrefs: SharedPreferences = app.getSharedPreferences("melbetia", Context.MODE_PRIVATE)

    private val _update = MutableStateFlow<UpdateInfo?>(null)
    val update: StateFlow<UpdateInfo?> = _update.asStateFlow()

    private val _updateStatus = MutableStateFlow("")
    val updateStatus: StateFlow<String> = _updateStatus.asStateFlow()

    init {
        // The version sent to the sync server; it is empty if package info cannot be read.
        LibrarySync.appVersion = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toString()
        }.getOrDefault("")
        val host = syncPrefs.getString("sync_server", LibrarySync.DEFAULT_SERVER) ?: LibrarySync.DEFAULT_SERVER
        // Look for a newer release on the sync server in the background.
        if (host.isNotBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                val installed = runCatching {
                    app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                }.getOrDefault(Long.MAX_VALUE)
                _update.value = AppUpdater.check(host, installed)
            }
        }
    }

    private val setRepo = SetRepository(app)
    /**
     * Sets load at construction and are kept newest first, like songs.
     */
    private val _sets = MutableStateFlow(setRepo.load().sortedBy { -it.updatedAt })
    val sets: StateFlow<List<SetList>> = _sets.asStateFlow()

    fun downloadUpdate(onDownloaded: (File) -> Unit) {
        // Does nothing without a pending update. Progress and failure go to updateStatus, and the
        // callback runs on Main, with the file, only after a successful download.
        val info = _update.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _updateStatus.value = "Downloading… 0%"
                val apk = AppUpdater.download(getApplication(), info) { p ->
                    _updateStatus.value = "Downloading… $p%"
                }
                _updateStatus.value = ""
                withContext(Dispatchers.Main) { onDownloaded(apk) }
            } catch (e: Exception) {
                _updateStatus.value = "Download failed: ${e.message}"
            }
        }
    }

    fun dismissUpdate() {
        // Clears both the offer and any status text, so the update banner goes away completely.
        _update.value = null
        _updateStatus.value = ""
    }

    fun setUpdateMessage(message: String) {
        _updateStatus.value = message
    }

    /**
     * Fetch what the server holds for this device, registering for an access key first when a
     * hosted server has none yet, and remember the versions of the master library's songs.
     */
    @Throws(IOException::class, JSONException::class)
    private fun fetchRemote(): LibrarySync.Remote {
        // A hosted server with no key registers once and stores the key, so later calls reuse it.
        if (LibrarySync.isHosted && LibrarySync.key.isBlank()) {
            val k = LibrarySync.register()
            LibrarySync.key = k
            syncPrefs.edit().putString("sync_key", k).apply()
        }
        val remote = LibrarySync.fetch()
        // Records each master song's updatedAt by id, encoded with the same codec as the deletion
        // record.
        remote.master?.let {
            syncPrefs.edit().putString(
                "master_snapshot",
                LibraryCodec.encodeDeleted(it.songs.associate { s -> s.id to s.updatedAt }).toString()
            ).apply()
        }
        return remote
    }

    /**
     * What is really on the server for this device: its personal library with the master's
     * songs laid underneath.
     */
    private fun serverView(remote: LibrarySync.Remote): Library {
        // A missing personal library counts as empty. Master songs are merged underneath with
        // combine, so both are resolved the way a device merge would resolve them.
        val own = remote.library ?: Library(emptyList(), emptyList())
        val master = remote.master ?: return own
        return combine(own, master).library
    }

    /**
     * Pull another device's songs and sets onto this one (merge, never overwrite).
     */
    fun importLibrary(onDone: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val remote = fetchRemote()
                // Null only when the server holds neither library; that case is reported instead
                // of merging nothing.
                val theirs = if (remote.library == null && remote.master == null) null else serverView(remote)
                if (theirs == null) {
                    "There is no shared library on the server yet. Use Export on a device that has songs."
                } else {
                    val c = mergeIn(theirs)
                    // The deletion note is added only when a merge removed something; otherwise
                    // the message just ends with a full stop.
                    val removed = if (c.removed > 0) "; ${c.removed} removed because they were deleted." else "."
                    "Imported: songs ${c.songs.added} new, ${c.songs.updated} updated; sets ${c.sets.added} new, ${c.sets.updated} updated$removed"
                }
            } catch (e: Exception) {
                e.message ?: "Import failed"
            }
            withContext(Dispatchers.Main) { onDone(msg) }
        }
    }

    /**
     * Push this device's library to the server for other devices to import.
     */
    fun exportLibrary(onDone: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val remote = fetchRemote()
                // Count the changes against what is on the server now.
                val theirs = serverView(remote)
                // Local is merged onto the server's view, so the upload carries both sides. This
                // device's own lists are not changed by an export.
                val c = combine(theirs, localLibrary())
                // remote.base goes back with the upload, and songs held off master are stripped
                // only when the server is master.
                LibrarySync.upload(remote.base, forUpload(c.library, remote))
                val removed = if (c.removed > 0) "; ${c.removed} removed because they were deleted." else "."
                "Exported: songs ${c.songs.added} new, ${c.songs.updated} updated; sets ${c.sets.added} new, ${c.sets.updated} updated$removed"
            } catch (e: Exception) {
                e.message ?: "Export failed"
            }
            withContext(Dispatchers.Main) { onDone(msg) }
        }
    }

    /** Link this device to a library station by its access key, then sync from it. */
    fun useKey(key: String, onDone: (String) -> Unit) {
        // A malformed key is rejected before anything is stored or sent.
        if (!LibrarySync.looksLikeKey(key)) {
            onDone("That doesn't look like an access key.")
            return
        }
        // A blank stored server falls back to the default, and the default is written back, so
        // later reads find it.
        val server = syncPrefs.getString("sync_server", LibrarySync.DEFAULT_SERVER) ?: LibrarySync.DEFAULT_SERVER
        LibrarySync.server = server.ifBlank { LibrarySync.DEFAULT_SERVER }
        if (server.isBlank()) {
            syncPrefs.edit().putString("sync_server", LibrarySync.DEFAULT_SERVER).apply()
        }
        LibrarySync.key = key
        syncPrefs.edit().putString("sync_key", key).apply()
        syncLibrary(onDone)
    }

    /**
     * Two-way sync with the library station: pull its library and merge ours in, then
     * push the combined result back so the server (and any other device) converges.
     */
    fun syncLibrary(onDone: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = try {
                val remote = fetchRemote()
                // Only the personal library, without master songs, is used as the baseline for
                // counting what this device sends.
                val mine = remote.library ?: Library(emptyList(), emptyList())
                // What the server actually holds: personal songs with the master's underneath.
                // Master songs are included so they are visible on this device; whether they
                // go back to the server is decided at upload time below.
                val theirs = serverView(remote)
                // The server's view is adopted locally first, so the device has the combined
                // result even if the upload below fails.
                val c = mergeIn(theirs)

                val toSend = forUpload(c.library, remote)
                // sent counts entries in the upload that are newer than the server's personal
                // copy, plus personal entries that the merged deletions remove. For example, 2
                // newer songs and 1 deleted set give 3; nothing is uploaded at 0.
                val remaining = mine.withDeletions(c.library.deleted)
                val sent = toSend.countNewerThan(mine) +
                    ((mine.songs.size + mine.sets.size) -
                     (remaining.songs.size + remaining.sets.size))
                if (sent > 0) {
                    LibrarySync.upload(remote.base, toSend)
                }

                // received and updated add songs and sets together, as reported by the merge in
                // this direction.
                val received = c.songs.added + c.sets.added
                val updated = c.songs.updated + c.sets.updated
                "Synced: received $received new and $updated updated, sent $sent, removed ${c.removed} deleted. " +
                    "Both now have ${c.library.songs.size} songs and ${c.library.sets.size} sets."
            } catch (e: Exception) {
                e.message ?: "Sync failed"
            }
            withContext(Dispatchers.Main) { onDone(msg) }
        }
    }

    /** Delete a song and remove it from every set that references it. */
    fun deleteSong(id: String) {
        // Recorded so merges drop the song on other devices too.
        deletedStore.add(id)
        // The song list is saved before sets are scrubbed, so both repositories reflect the
        // deletion.
        _songs.value = _songs.value.filter { it.id != id }
        songRepo.save(_songs.value)
        val now = System.currentTimeMillis()
        // Only sets that actually lost an entry get a new updatedAt; unchanged sets keep their
        // timestamps.
        _sets.value = _sets.value.map { s ->
            val scrubbed = SetOps.withoutSong(s, id)
            if (scrubbed.entries.size != s.entries.size) scrubbed.copy(updatedAt = now) else s
        }
        setRepo.save(_sets.value)
    }

    fun createSet(name: String): String {
        // A blank or space-only name becomes "New set".
        val set = SetList(UUID.randomUUID().toString(), name.trim().ifBlank { "New set" }, emptyList(),
            System.currentTimeMillis())
        _sets.value = (_sets.value + set).sortedBy { -it.updatedAt }
        setRepo.save(_sets.value)
        return set.id
    }

    fun updateSet(id: String, change: (SetList) -> SetList) {
        // The changed set gets a new time and moves to the front. An unknown id changes nothing,
        // but the list is still saved.
        _sets.value = _sets.value.map { if (it.id == id) change(it).copy(updatedAt = System.currentTimeMillis()) else it }
            .sortedBy { -it.updatedAt }
        setRepo.save(_sets.value)
    }

    fun deleteSet(id: String) {
        // Recorded in the deletion store, so merges drop the set on other devices too.
        deletedStore.add(id)
        _sets.value = _sets.value.filterNot { it.id == id }
        setRepo.save(_sets.value)
    }

    fun startListening() {
        // Does nothing while paused or while a capture job runs. Each window's new hop goes first
        // to the recorder and then the window to the engine, and the engine's frame replaces the
        // live fields.
        if (job?.isActive == true) return
        if (_state.value.paused) return
        _state.update { it.copy(error = null) }
        job = viewModelScope.launch(Dispatchers.Default) {
            try {
                AudioCapture().windows().collect { w ->
                    // A recording asked for starts on this window, at the engine time it begins.
                    startRecorder(engine.nowMs)
                    // Feeding under the lock keeps stopRecording from finishing the file
                    // mid-write. A duration comes back only when a recorder is open. Each window
                    // ends with one new hop, so only those samples are appended: offset 14336
                    // plus 2048 samples ends at index 16384.
                    val recordedMs = synchronized(recLock) {
                        recorder?.let { r ->
                            r.write(w, w.size - AudioCapture.HOP, AudioCapture.HOP)
                            r.durationMs
                        }
                    }
                    // Refresh the recording readout about ten times a second rather than every window.
                    if (recordedMs != null && recordedMs - lastRecMsShown >= 100) {
                        lastRecMsShown = recordedMs
                        _state.update { it.copy(recMs = recordedMs) }
                    }

                    val frame = engine.process(w)
                    val segs = engine.tracker.segments()
                    // Without a tracked key, estimate one from the segments.
                    _state.update {
                        it.copy(
                            settled = frame.settled,
                            instant = frame.instant,
                            chroma = frame.chroma,
                            level = frame.rms,
                            timeline = segs,
                            key = engine.tracker.key ?: Progression.estimateKey(segs),
                            keyIsManual = engine.tracker.manualKey != null,
                        )
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Audio error") }
            }
        }
    }

    // --- tuner ---

    data class TunerUi(val reading: TunerReading? = null, val error: String? = null)

    private val _tuner = MutableStateFlow(TunerUi())
    val tuner: StateFlow<TunerUi> = _tuner.asStateFlow()
    private var tunerJob: Job? = null

    fun startTuner() {
        // Runs its own capture stream and LiteTuner, apart from chord capture; each window's
        // reading replaces the last.
        if (tunerJob?.isActive == true) return
        _tuner.value = TunerUi()
        tunerJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                val tuner = LiteTuner(AudioCapture.SAMPLE_RATE)
                AudioCapture().windows().collect { w ->
                    val r = tuner.process(w)
                    _tuner.update { it.copy(reading = r) }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                _tuner.value = TunerUi(error = e.message ?: "Audio error")
            }
        }
    }

    fun stopTuner() {
        // The job reference is dropped and the readout reset, so the next startTuner starts
        // cleanly.
        tunerJob?.cancel()
        tunerJob = null
        _tuner.value = TunerUi()
    }

    fun stopListening() {
        // Order matters. Recording stops first, so the file is finished; then capture is
        // cancelled; then the tracker is interrupted at the current engine time.
        stopRecording()
        job?.cancel()
        job = null
        engine.tracker.interrupt(engine.nowMs)
        // Keep what was captured, but clear the live readout
        _state.update {
            // Positional arguments: the first two fields become null, a zeroed 12-value array and
            // 0f replace the live readings, and the tracker's segments are kept, so the log
            // survives the stop.
            it.copy(null, null, FloatArray(12), 0f, engine.tracker.segments())
        }
    }

    /** Pause capture; calling again resumes listening. */
    fun togglePause() {
        // Resuming clears paused before calling startListening, which refuses to start while
        // paused.
        if (_state.value.paused) {
            _state.update { it.copy(paused = false) }
            startListening()
        } else {
            stopListening()
            _state.update { it.copy(paused = true) }
        }
    }

    fun setKey(key: Key?) {
        // A null key unlocks the key and shows the tracker's own key again.
        engine.tracker.manualKey = key
        _state.update { it.copy(key = key ?: engine.tracker.key, keyIsManual = key != null) }
    }

    /** Change a logged chord by the time it started. */
    fun editLogChord(startMs: Long, chord: Chord) {
        // The key is re-read after the edit, falling back to an estimate from the new segments
        // when the tracker has none.
        engine.tracker.editAt(startMs, chord)
        val segs = engine.tracker.segments()
        _state.update {
            it.copy(
                timeline = segs,
                key = engine.tracker.key ?: Progression.estimateKey(segs)
            )
        }
    }

    fun newSong() {
        // Drops the session recording and any continued tune, then empties the tracker and its
        // manual key.
        discardRecording()
        base = null
        engine.tracker.clear()
        engine.tracker.manualKey = null
        _state.update {
            it.copy(null, null, timeline = emptyList(), key = null, keyIsManual = false, continuing = null)
        }
    }

    fun setHoldFrames(frames: Int) {
        // Clamped to 2..8: asking for 1 gives 2, and asking for 12 gives 8.
        val f = frames.coerceIn(2, 8)
        engine.tracker.holdFrames = f
        _state.update { it.copy(holdFrames = f) }
    }

    /** Stop recording and load the captured chords into the editor. False if nothing was heard. */
    fun beginSave(): Boolean {
        stopRecording() // finalise the file so a following continue can join to it
        val segs = engine.tracker.segments()
        if (segs.isEmpty()) return false
        // Log times are relative to the first chord: segments at 3,000 and 5,500 ms become 0 and
        // 2,500.
        val t0 = segs.first().startMs
        val log = segs.map { LogEntry(it.chord, it.startMs - t0, it.durationMs) }
        val key = (engine.tracker.key ?: Progression.estimateKey(segs))?.name

        // Coming from a continued capture: save back onto that tune and join the recordings.
        val b = base
        if (b != null) {
            // Only the chords heard since the capture resumed make up the new part.
            val fresh = segs.filter { it.startMs >= resumeMs }.map { it.chord }
            val oldFile = audioFile(b.audio)
            val newRecording = recordingReady()
            // If there is a new take and the old file exists, the merged file is used with the old
            // offset. If there is only a new take, the session file is used, offset by the first
            // chord's distance from the recorder start; a chord at 3,000 ms with the recorder
            // opened at 1,000 gives 2,000. Otherwise the old audio stays.
            val audio = when {
                newRecording && oldFile != null -> AudioRef(AudioStore.merged(getApplication()).name, b.audio!!.offsetMs)
                newRecording -> AudioRef(currentFile.name, t0 - recStartEngineMs)
                else -> b.audio
            }
            // audioBusy blocks saveEdit until joinRecordings has finished.
            val joining = newRecording && oldFile != null
            _edit.value = EditState(b.id, b.name, TuneDraft.appendPart(b.draft, fresh), log, key, audio,
                audioBusy = joining)
            if (joining) {
                // The silence between the old file's end and the new take on the tune timeline.
                // With an offset of 500, an old file of 60,000 ms and the recorder opened at
                // 61,500, the gap is 61,500 + 500 - 60,000 = 2,000. An overlap is clamped to 0.
                val gap = recStartEngineMs + b.audio!!.offsetMs - AudioDecoder.durationMs(oldFile!!)
                joinRecordings(b.audio!!, oldFile, gap.coerceAtLeast(0L))
            }
            return true
        }

        val file = currentFile
        val hasAudio = recordingReady()
        _edit.value = EditState(null, "", TuneDraft.auto(segs.map { it.chord }), log, key,
            audio = AudioRef(file.name, t0 - recStartEngineMs).takeIf { hasAudio })
        return true
    }

    /** Go back to capturing, continuing the saved tune being edited. */
    fun continueCapture(): Boolean {
        var e = _edit.value ?: return false
        // Needs an open tune that has been saved before and has a log to extend.
        if (e.id == null || e.log.isEmpty()) return false
        stopLyricsFor(e)

        // A take not saved yet may still be the session file (a tune first recorded on its last
        // continue), which the discard below deletes: it moves to the tune's own file first.
        val own = AudioStore.forTune(getApplication(), e.id)
        if (e.audio?.path == currentFile.name && currentFile.renameTo(own)) e = e.copy(audio = AudioRef(own.name, e.audio!!.offsetMs))
        discardRecording() // the live recording is dropped; the tune's own audio stays

        // Resume the timeline where the tune left off, or where its recording ends if that is later.
        val kept = e.audio?.offsetMs ?: 0L
        val tail = e.log.last()
        val fromLog = tail.startMs + tail.durationMs
        val audio = audioFile(e.audio)
        // resumeMs is in tune time; subtracting the offset converts the file length. A 62,000 ms
        // file with offset 2,000 gives 60,000 against a log ending at 58,000, so capture resumes
        // at 60,000.
        resumeMs = audio?.let { maxOf(fromLog, AudioDecoder.durationMs(it) - kept) } ?: fromLog

        // Log entries are relative to the tune's start, so the tracker resumes on the same
        // timeline that resumeMs uses.
        val segs = e.log.map { Segment(it.chord, it.startMs, it.startMs + it.durationMs) }
        engine.tracker.load(segs)
        engine.resumeAt(resumeMs)
        // base is what makes the next beginSave append to this tune instead of starting a new one.
        base = e
        _edit.value = null
        _state.update {
            it.copy(null, null, timeline = segs, key = Progression.estimateKey(segs),
                continuing = e.name.ifBlank { "this tune" })
        }
        return true
    }

    /**
     * Join the old recording, the gap and the new take into the merged file, off the main
     * thread, then unlock saving; if the join fails the edit goes back to the old recording.
     */
    private fun joinRecordings(old: AudioRef, oldFile: File, gapMs: Long) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.Default) {
            val merged = AudioStore.merged(app)
            // On success the session take is deleted, since its audio now lives in the merged
            // file.
            val ok = runCatching { AudioStore.join(oldFile, gapMs, currentFile, merged) }.isSuccess
            if (ok) runCatching { currentFile.delete() } else runCatching { merged.delete() }
            // Only an edit still waiting on this join is changed. On failure it falls back to the
            // old reference, so the tune keeps its earlier audio, and says so.
            _edit.update { e ->
                if (e == null || !e.audioBusy) e
                else if (ok) e.copy(audioBusy = false)
                else e.copy(audio = old, audioBusy = false,
                    notice = "Couldn't join the new recording to the old one, so the old recording is kept.")
            }
        }
    }

    fun openSaved(id: String) {
        // An unknown id leaves the editor as it is.
        val t = _saved.value.find { it.id == id } ?: return
        _edit.value = EditState(t.id, t.name, Draft(t.parts, t.order), t.log, t.key,
            audio = t.audio?.let { AudioRef(it, t.audioOffsetMs) })
    }

    /** The tune's preserved recording, when it is still on disk. */
    fun audioFile(ref: AudioRef?): File? {
        // Null both when there is no reference and when the file is gone, so callers treat the two
        // alike.
        ref ?: return null
        return File(AudioStore.dir(getApplication()), ref.path).takeIf { it.exists() }
    }

    /** Copy a tune's recording out to Music. Returns a message for the user. */
    fun exportAudio(ref: AudioRef?, name: String): String {
        val f = audioFile(ref) ?: return "There is no recording to save."
        return AudioStore.exportToMusic(getApplication(), f, name)
    }

    fun updateEdit(change: (EditState) -> EditState) {
        // Does nothing when no tune is open.
        _edit.update { it?.let(change) }
    }

    fun redetectParts() {
        // The parts are rebuilt from the log's chords, replacing any hand edits to the draft.
        updateEdit { it.copy(draft = TuneDraft.auto(it.log.map { e -> e.chord })) }
    }

    /** Cancel a lyrics run that is still going for this edit. */
    private fun stopLyricsFor(e: EditState?) {
        // Acts only when an edit is open and a run is still going.
        if (e != null && lyricsJob?.isCompleted == false) cancelLyrics()
    }

    fun cancelEdit() {
        stopLyricsFor(_edit.value)
        _edit.value = null
    }

    /** @return null on success, otherwise an error to show. */
    fun saveEdit(): String? {
        // Checks run in order: nothing open, a join still running, a blank name, then the draft's
        // order.
        val e = _edit.value ?: return "Nothing to save"
        if (e.audioBusy) return "Still joining the recordings. Try again in a moment."
        if (e.name.isBlank()) return "Give the tune a name"
        TuneDraft.orderError(e.draft)?.let { return it }
        val id = e.id ?: UUID.randomUUID().toString()

        // Settle the source audio: move a fresh recording to its permanent name, or drop it.
        var savedAudio: String? = null
        val ref = e.audio
        if (ref != null) {
            val file = audioFile(ref)
            val target = AudioStore.forTune(getApplication(), id)
            // A missing file saves no audio. Without keepAudio the file is deleted. A file already
            // at the tune's name is kept. Otherwise it is moved, falling back to copy and delete
            // when the rename fails.
            if (file != null) when {
                !e.keepAudio -> runCatching { file.delete() }
                file == target -> savedAudio = target.name
                else -> runCatching {
                    target.delete()
                    if (!file.renameTo(target)) { file.copyTo(target, overwrite = true); file.delete() }
                    savedAudio = target.name
                }
            }
        }

        val tune = SavedTune(
            id = id,
            name = e.name.trim(),
            savedAt = _saved.value.find { it.id == e.id }?.savedAt ?: System.currentTimeMillis(),
            key = e.key,
            parts = e.draft.parts,
            order = TuneDraft.tokens(e.draft.order).joinToString(" "),
            log = e.log,
            audio = savedAudio,
            audioOffsetMs = if (savedAudio != null) ref!!.offsetMs else 0L
        )
        _saved.value = (_saved.value.filter { it.id != tune.id } + tune).sortedBy { -it.savedAt }
        repo.save(_saved.value)
        _edit.value = null
        // Reset the live capture for the next song
        if (base != null) {
            base = null
            engine.tracker.clear()
            _state.update {
                it.copy(null, null, timeline = emptyList(), key = null, continuing = null)
            }
        }
        return null
    }

    fun deleteSaved(id: String) {
        stopLyricsFor(_edit.value)
        // Removes the recording stored under the tune's id, then closes any open editor.
        runCatching { AudioStore.forTune(getApplication(), id).delete() } // the preserved source audio
        _saved.value = _saved.value.filter { it.id != id }
        repo.save(_saved.value)
        _edit.value = null
    }
}
