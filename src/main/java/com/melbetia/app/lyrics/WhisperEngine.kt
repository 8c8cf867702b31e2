/*
 * Wraps a native whisper context held as a Long handle, where 0 means not loaded or already
 * closed. transcribe passes one PCM buffer to native code and pairs each decoded token string with
 * its time. transcribeChunked splits long audio with Chunker, runs transcribe on each piece,
 * shifts the times by the piece's start and marks each piece's first word as a line start. cancel
 * sets a flag that ends the run under way, or the next one, and is cleared when that run returns,
 * so the same instance can transcribe again.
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
