/*
 * Wraps a native whisper context held as a Long handle, where 0 means not loaded or already
 * closed. transcribe passes one PCM buffer to native code and pairs each decoded token string with
 * its time. transcribeChunked splits long audio with Chunker, runs transcribe on each piece,
 * shifts the times by the piece's start and marks each piece's first word as a line start. cancel
 * sets a flag that ends the run under way, or the next one, and is cleared when that run returns,
 * so the same instance can transcribe again. decodeWords turns the tokens' raw UTF-8 byte arrays
 * into one string per token; bytes of a character that a token boundary splits are held back and
 * prepended to the next token.
 */
package com.melbetia.app.lyrics

/**
 * Handle onto a whisper context. Holds a native pointer; use [use] or [close] to release it.
 */
class WhisperEngine(modelPath: String) : AutoCloseable {
    /**
     * loaded reports whether the native init produced a nonzero handle.
     */
    private var handle: Long = nativeInit(modelPath)

    val loaded: Boolean get() = handle != 0L

    /**
     * Transcribe 16 kHz mono float PCM and return the spoken words. [progress] receives 0..100.
     * Returns null if cancelled.
     */
    fun transcribe(pcm16k: FloatArray, threads: Int, progress: Progress?): List<HeardWord>? {
        // Calling after close or a failed load throws IllegalStateException.
        check(handle != 0L) { "Model is not loaded" }
        val out = nativeTranscribe(handle, pcm16k, threads, progress) ?: return null

        // native returns [Array<ByteArray>, FloatArray]
        @Suppress("UNCHECKED_CAST")
        val words = out[0] as Array<ByteArray>
        // decodeWords returns one string per byte array, so times[i] lines up with the i-th
        // decoded word.
        val times = out[1] as FloatArray

        val decoded = decodeWords(words)
        return decoded.mapIndexed { i, s -> HeardWord(s, times[i]) }
    }

    /**
     * Volatile, so a cancel from another thread is seen by the chunk loop.
     */
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true; nativeCancel()
    }

    /**
     * Transcribe audio of any length by splitting it into chunks and concatenating the words, with
     * timestamps shifted to the original track.
     * [progress] receives 0..100. Returns null if cancelled.
     */
    fun transcribeChunked(pcm16k: FloatArray, threads: Int, progress: Progress?): List<HeardWord>? {
        val chunks = Chunker.split(pcm16k)
        val all = ArrayList<HeardWord>()
        try {
            chunks.forEachIndexed { i, r ->
                if (cancelled) return null
                // r is an inclusive range and copyOfRange's end is exclusive, hence the + 1.
                val part = pcm16k.copyOfRange(r.first, r.last + 1)
                // A chunk starting at sample 480000 shifts its words by 30 s.
                val offset = r.first.toFloat() / Chunker.RATE    // word timestamps are relative to the chunk; shift them back onto the song's timeline
                val segment = transcribe(part, threads) { p ->
                    if (progress != null) progress.onProgress((i * 100 + p) / chunks.size)
                } ?: return null
                segment.forEachIndexed { idx, w ->
                    all.add(w.copy(startSec = w.startSec + offset, lineStart = idx == 0)) // each chunk starts a new line, even without punctuation
                }
            }
            // Catches a cancel that arrives while the last chunk is finishing.
            return if (cancelled) null else all
        } finally {
            // The cancel is spent on this run, so the next call starts uncancelled.
            cancelled = false
        }
    }

    override fun close() {
        // Zeroing the handle makes a second close a no-op and turns loaded false.
        if (handle != 0L) nativeFree(handle); handle = 0
    }

    /** Reports 0..100 while [transcribe] runs. */
    fun interface Progress {
        fun onProgress(percent: Int)
    }

    private external fun nativeInit(path: String): Long
    private external fun nativeFree(handle: Long)
    private external fun nativeCancel()

    // Returns null when cancelled; otherwise [Array<ByteArray> words, FloatArray timesSec].
    private external fun nativeTranscribe(
        handle: Long, pcm: FloatArray, threads: Int, progress: Progress?
    ): Array<Any?>?

    companion object {
        init {
            // Runs once, on first use of the class, before any external method can be called.
            System.loadLibrary("tunewhisper")
        }
    }
}

/** UTF-8 text per token. Sub-word tokens split a multi-byte char (apostrophe, accent, ♪) across
 * token boundaries, so the unfinished bytes are carried into the next token before decoding. */
fun decodeWords(words: Array<ByteArray>): List<String> {
    // Holds the unfinished bytes between tokens. Whatever is still here after the last token is
    // dropped.
    var carry = ByteArray(0)
    return ArrayList<String>(words.size).also { out ->
        for (bytes in words) {
            val buf = carry + bytes
            // If a token ends with the first two bytes of a three-byte character, tail is 2. The
            // string is cut before them, and they open the next buffer.
            val tail = incompleteTail(buf)
            carry = buf.copyOfRange(buf.size - tail, buf.size)
            out.add(String(buf, 0, buf.size - tail, Charsets.UTF_8))
        }
    }
}

/** Bytes at the end of [b] that begin a UTF-8 char not yet finished. Without this, a char split by
 * a token boundary would decode to replacement chars. */
fun incompleteTail(b: ByteArray): Int {
    // Scan back at most 3 bytes for the lead byte of the trailing char, then check it's incomplete.
    for (back in 1..minOf(3, b.size)) {
        // Masks to 0..255 because Kotlin bytes are signed.
        val x = b[b.size - back].toInt() and 0xFF
        if (x and 0xC0 == 0x80) continue      // continuation byte — keep scanning back to the lead
        val needed = when {
            x and 0xE0 == 0xC0 -> 2
            x and 0xF0 == 0xE0 -> 3
            x and 0xF8 == 0xF0 -> 4
            else -> 1
        }
        // A lead byte found back positions from the end is incomplete when its char needs more
        // bytes than that. A three-byte lead at back 2 returns 2, and at back 3 returns 0.
        return if (needed > back) back else 0
    }
    // Reached for an empty array, or when the last three bytes are all continuation bytes.
    return 0
}
