/*
 * Appends the current recording to an older one after a gap of gapMs, then settles the edit state.
 * On success the edit is simply marked clean. On failure it is restored to the old reference with
 * an error message.
 */
package com.melbetia.app

import android.app.Application
import com.melbetia.app.audio.AudioStore
import kotlinx.coroutines.flow.update
import java.io.File

// Join the old recording and the new one into the merged file; if that fails,
// drop the merged file and keep the old recording.
private suspend fun joinRecordings(
    app: Application,
    model: CatcherViewModel,
    oldFile: File,
    gapMs: Long,
    oldRef: AudioRef,
) {
    val combined = AudioStore.merged(app)
    // Any exception thrown while joining counts as a failure rather than escaping.
    val joined = runCatching {
        AudioStore.join(oldFile, gapMs, model.currentFile, combined)
    }.isSuccess
    model._edit.update {
        // With no edit open, the state is left unchanged.
        if (it == null) it
        else if (joined) it.copy(dirty = false)
        else {
            // The join didn't work — clean up and keep the original untouched.
            runCatching { combined.delete() }
            it.copy(
                ref = oldRef,
                dirty = false,
                error = "Couldn't join the new recording to the old one, so the old recording is kept.",
            )
        }
    }
}
