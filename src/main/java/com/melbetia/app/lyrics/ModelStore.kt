/*
 * Keeps a single model file in the app's models directory. It counts as installed only when its
 * length equals EXPECTED_BYTES exactly. download blocks while it streams to a ".part" sibling and
 * moves the file into place only after the size matches, so an interrupted transfer never leaves a
 * file of the expected length under the final name. Failures surface as IllegalStateException from
 * error, and cancellation surfaces as InterruptedException.
 */
package com.melbetia.app.lyrics

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object ModelStore {

    private const val URL_STRING =
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small.en-q5_1.bin"

    // Must match the downloaded blob; the download is rejected (and cleaned) if it doesn't.
    const val EXPECTED_BYTES = 190_098_681L

    /**
     * Creates the models directory on every call as a side effect, so callers can write the
     * returned path at once.
     */
    fun file(context: Context): File =
        File(File(context.filesDir, "models").apply { mkdirs() }, "ggml-small.en-q5_1.bin")

    fun isInstalled(context: Context): Boolean = file(context).let {
        it.exists() && it.length() == EXPECTED_BYTES
    }

    fun delete(context: Context) {
        file(context).delete()
    }

    /**
     * Stream the model to disk, reporting integer percent via [progress]. Polls [isCancelled] between
     * reads and deletes the partial file when cancelled. No auth header is sent.
     */
    fun download(context: Context, isCancelled: () -> Boolean, progress: (Int) -> Unit) {
        val target = file(context)
        val part = File(target.path + ".part")
        // Clears any partial file left by an earlier attempt, so the byte count starts from zero.
        part.delete()
        val conn = (URL(URL_STRING).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
        }
        try {
            // Any status other than 200 throws before a file is opened.
            if (conn.responseCode != 200) error("Download failed (HTTP ${conn.responseCode})")
            // contentLengthLong is -1 when the server sends no length, so the expected size is
            // used for percentages.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: EXPECTED_BYTES
            var done = 0L
            var last = -1
            conn.inputStream.use { input ->
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (isCancelled()) {
                            // The flag is checked only between reads, so a stalled read delays
                            // cancellation until data arrives or the 30 s read timeout expires.
                            part.delete(); throw InterruptedException("cancelled")
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Uses integer division: 95,049,340 of 190,098,681 bytes reports 49. The
                        // clamp holds the value at 100 if more bytes arrive than total.
                        val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                        // Reports only when the percentage changes, so progress is called about
                        // 101 times at most.
                        if (pct != last) {
                            last = pct; progress(pct)
                        }
                    }
                }
            }
            // This runs after use has closed both streams, so the length covers every written
            // byte.
            if (part.length() != EXPECTED_BYTES) {
                val got = part.length()
                part.delete()
                error("Download was incomplete ($got of $EXPECTED_BYTES bytes)")
            }
            // Any existing model is removed before the rename, so during that step no installed
            // file exists.
            target.delete()
            if (!part.renameTo(target)) error("Couldn't save the model")
        } finally {
            // Runs on success, error and cancellation alike.
            conn.disconnect()
        }
    }
}
