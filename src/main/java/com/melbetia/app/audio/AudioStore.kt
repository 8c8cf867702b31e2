/*
 * Names the files that hold recordings and moves audio between them. Every file lives in one
 * folder under the app's files, which is what an AudioRef path is relative to: this session's
 * take, the scratch file a continued tune's recordings are joined into, and one file per saved
 * tune. join decodes two recordings and encodes them back to back with silence between them, and
 * exportToMusic copies a recording into the device's Music collection.
 */
package com.melbetia.app.audio

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.melbetia.app.lyrics.AudioDecoder
import java.io.File

object AudioStore {

    /** The folder every [com.melbetia.app.AudioRef.path] is relative to; created on demand. */
    fun dir(context: Context): File = File(context.filesDir, "audio").apply { mkdirs() }

    /** This session's take, overwritten by the next one. */
    fun current(context: Context): File = File(dir(context), "current.m4a")

    /** Where a continued tune's old recording and its new take are joined. */
    fun merged(context: Context): File = File(dir(context), "merged.m4a")

    /** The recording kept with the saved tune [id]. */
    fun forTune(context: Context, id: String): File = File(dir(context), "tune-$id.m4a")

    /**
     * Writes [old], then [gapMs] of silence, then [new] into [out], at [old]'s sample rate. Throws
     * when either recording can't be decoded; [out] is then left for the caller to drop.
     */
    fun join(old: File, gapMs: Long, new: File, out: File) {
        val first = AudioDecoder.decodeMono(old)
        val second = AudioDecoder.decodeMono(new)
        check(first.rate > 0 && second.rate > 0) { "Nothing to join" }
        val rate = first.rate
        // A take at another rate is brought to the old one, so the file has one rate throughout.
        val tail = if (second.rate == rate) second.samples
            else AudioDecoder.resample(second.samples, second.samples.size, second.rate, rate)
        out.delete()
        val recorder = AacRecorder(out, rate)
        try {
            recorder.write(first.samples, 0, first.samples.size)
            // 2,000 ms at 44,100 Hz is 88,200 samples of silence.
            val silence = FloatArray((gapMs * rate / 1000).toInt())
            recorder.write(silence, 0, silence.size)
            recorder.write(tail, 0, tail.size)
        } finally {
            recorder.finish()
        }
    }

    /**
     * Copies [file] into Music/Melbetia as "[name].m4a" and returns the message the user reads,
     * which names where it went, or why it failed.
     */
    fun exportToMusic(context: Context, file: File, name: String): String {
        // A blank or slash-bearing name can't be a file name: "A/B" is saved as "A-B.m4a".
        val title = name.trim().ifBlank { "Recording" }.replace('/', '-')
        val folder = "${Environment.DIRECTORY_MUSIC}/Melbetia"
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$title.m4a")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            put(MediaStore.Audio.Media.RELATIVE_PATH, folder)
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        return try {
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("the music library refused the file")
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            // Clearing the pending flag makes the file visible to music players.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
            "Saved to $folder as $title.m4a"
        } catch (e: Exception) {
            "Couldn't save the recording: ${e.message}"
        }
    }
}
