/*
 * Decodes the first audio track of a file into mono float PCM, either at the source rate or
 * resampled to 16 kHz. decodeStream runs the extractor-to-codec loop, averages each output
 * buffer's channels into mono and passes every block to a callback. decode16k sends those blocks
 * through a streaming Resampler into a growing array, while decodeMono appends them directly.
 * Resampler keeps a sliding window of source samples and an absolute output counter, so its
 * block-by-block output matches resample's whole-signal averaging. finish must be called after the
 * last feed, and durationMs reads only track metadata.
 */
package com.melbetia.app.lyrics

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.nio.ByteOrder

/**
 * Decodes the recording's audio track with [MediaExtractor]/[MediaCodec] and turns it
 * into 16 kHz mono float PCM.
 */
object AudioDecoder {

    const val TARGET_RATE = 16_000
    /** Initial decode buffer (samples); grown if a recording outruns it. */
    private const val INITIAL_CAPACITY = 1 shl 20  // ~65 s at 16 kHz; grows as needed

    /** Decoded mono audio together with the sample rate it came out at. */
    class Decoded(val samples: FloatArray, val rate: Int)

    /** Duration of the recording's audio track in milliseconds (0 if unknown). */
    fun durationMs(file: File): Long {
        /**
         * KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds, e.g.
         * 183_500_000 becomes 183_500. The first audio track that carries a duration wins, and the
         * finally block releases the extractor even on that early return.
         */
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(file.path)
            for (t in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(t)
                if (fmt.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") != true) continue
                if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                    return fmt.getLong(MediaFormat.KEY_DURATION) / 1000
                }
            }
            0
        } finally {
            ex.release()
        }
    }

    /**
     * Decode an audio [file] to mono floats at [TARGET_RATE]. Throws on an unsupported
     * format.
     */
    @Throws(IOException::class)
    fun decode16k(file: File): FloatArray {
        // One streaming pass: each decoded mono buffer is resampled as it arrives and
        // appended to a grow-on-demand output buffer.
        var out = FloatArray(INITIAL_CAPACITY)
        // n counts the valid samples in out. sink grows out to double its size, or to the exact
        // need if that is larger; e.g. with size 1_048_576, n 1_048_000 and 4096 incoming, out
        // grows to 2_097_152.
        var n = 0
        // The resampler is built lazily from the rate of the first delivered block, because the
        // real output rate is known only once decoding has begun.
        var resampler: Resampler? = null
        val sink: (FloatArray, Int) -> Unit = { block, count ->
            if (n + count > out.size) out = out.copyOf(maxOf(out.size * 2, n + count))
            System.arraycopy(block, 0, out, n, count)
            n += count
        }
        decodeStream(file) { mono, len, rate ->
            val r = resampler ?: Resampler(rate, TARGET_RATE, sink).also { made -> resampler = made }
            r.feed(mono, len)
        }
        // finish flushes the outputs that still wait for trailing samples; it is skipped when no
        // frames were decoded, in which case n stays 0 and an empty array is returned.
        resampler?.finish()
        // The trim is skipped only when the buffer is exactly full.
        return if (n == out.size) out else out.copyOf(n)
    }

    /**
     * Decode an audio [file] to mono floats *at the source rate* (no resampling).
     */
    @Throws(IOException::class)
    fun decodeMono(file: File): Decoded {
        var out = FloatArray(INITIAL_CAPACITY)
        var n = 0
        // rate keeps the value of the last block and stays 0 if nothing was decoded.
        var rate = 0
        decodeStream(file) { mono, len, r ->
            rate = r
            if (n + len > out.size) out = out.copyOf(maxOf(out.size * 2, n + len))
            System.arraycopy(mono, 0, out, n, len)
            n += len
        }
        return Decoded(out.copyOf(n), rate)
    }

    /**
     * Decode an audio [file] track with [MediaExtractor]/[MediaCodec] and deliver each
     * output buffer downmixed to mono float PCM via [sink] (samples in `[-1, 1]`,
     * `sampleCount` valid frames). The single source of truth for "audio file → mono
     * floats" behind both [decode16k] (resample to 16 kHz) and [decodeMono] (full-rate).
     *
     * @throws IllegalStateException if the file has no audio track.
     */
    @Throws(IOException::class)
    fun decodeStream(file: File, sink: (mono: FloatArray, sampleCount: Int, rate: Int) -> Unit) {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.path)
            // Tracks without a MIME type are skipped, and the first audio/ track is used.
            var track = -1
            for (t in 0 until ex.trackCount) {
                val mime = ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    track = t
                    break
                }
            }
            if (track < 0) throw IllegalStateException("No audio in the recording")
            ex.selectTrack(track)
            val format = ex.getTrackFormat(track)

            // The decoder is chosen by the track's MIME type and configured with no surface and no
            // crypto.
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)

            // These are the container's values; an INFO_OUTPUT_FORMAT_CHANGED result replaces them
            // with the decoder's actual output format before any data buffer arrives.
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // work is reused for every buffer and only grows, so sink must copy its first
            // sampleCount values before returning, because the next buffer overwrites them.
            var work = FloatArray(8192)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                // Each pass feeds at most one input buffer and drains at most one output buffer,
                // each dequeue waiting up to 10_000 µs.
                while (!outputDone) {
                    if (!inputDone) {
                        val idx = codec.dequeueInputBuffer(10_000)
                        if (idx >= 0) {
                            val buf = codec.getInputBuffer(idx)!!
                            val size = ex.readSampleData(buf, 0)
                            // A negative size means the extractor is exhausted; an empty buffer
                            // flagged END_OF_STREAM makes the codec flush and later flag its last
                            // output.
                            if (size < 0) {
                                codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(idx, 0, size, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }

                    val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                    when {
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = codec.outputFormat
                            rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        // Other negative codes, such as try-again-later, are ignored and the loop
                        // polls again.
                        outIdx < 0 -> {}
                        else -> {
                            val buf = codec.getOutputBuffer(outIdx)!!
                            // Position and limit restrict the view to the valid bytes, which are
                            // read as interleaved 16-bit samples in native order.
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            val shorts = buf.order(ByteOrder.nativeOrder()).asShortBuffer()
                            // E.g. 4096 shorts in stereo give 2048 frames; any incomplete trailing
                            // frame is ignored.
                            val frames = shorts.remaining() / channels
                            if (frames > work.size) work = FloatArray(frames)
                            // Downmix interleaved int16 frames to mono float in [-1, 1].
                            for (f in 0 until frames) {
                                var acc = 0f
                                for (c in 0 until channels) acc += shorts.get()
                                // E.g. L=16384 and R=-16384 give 0, and L=R=-32768 gives -1.0.
                                work[f] = acc / channels / 32768f
                            }
                            // The samples already sit in work, so the codec buffer can go back
                            // before sink runs.
                            codec.releaseOutputBuffer(outIdx, false)
                            if (frames > 0) sink(work, frames, rate)
                            // A buffer flagged END_OF_STREAM still has its frames delivered before
                            // the loop ends.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }
            } finally {
                // stop is wrapped in runCatching so release still runs if stop throws.
                runCatching { codec.stop() }
                codec.release()
            }
        } finally {
            ex.release()
        }
    }

    /**
     * Resample [src] (mono, [rate] Hz, [count] valid samples) to [targetRate] Hz by
     * averaging the source samples that fall into each output sample.
     * Returns [src] copied when it is already at [targetRate].
     */
    fun resample(src: FloatArray, count: Int, rate: Int, targetRate: Int = TARGET_RATE): FloatArray {
        if (rate == targetRate) return src.copyOf(count)
        // E.g. 44_100 Hz to 16_000 gives ratio 2.75625, and 44_100 samples give outLen 16_000.
        val ratio = rate.toDouble() / targetRate
        val outLen = (count / ratio).toInt()
        val out = FloatArray(outLen)
        for (i in 0 until outLen) {
            // Output i averages source [floor(i*ratio), floor((i+1)*ratio)), taking at least one
            // sample and clamped to count; e.g. i=1 averages src[2..4]. When the ratio is below 1,
            // neighbouring outputs repeat the same sample.
            val start = kotlin.math.min(count - 1, (i * ratio).toInt())
            val end = kotlin.math.min(count, maxOf(start + 1, ((i + 1) * ratio).toInt()))
            var sum = 0f
            for (k in start until end) sum += src[k]
            out[i] = sum / (end - start)
        }
        return out
    }

    /**
     * Streaming equivalent of [resample]: feeds mono source samples as they arrive and
     * emits resampled blocks to [out], carrying the read position across feed calls so
     * the concatenated output follows the same averaging as the whole-signal version.
     * Call [finish] after the last feed.
     */
    class Resampler(
        rate: Int, targetRate: Int, private val out: (FloatArray, Int) -> Unit,
    ) {
        /**
         * At equal rates, feed passes blocks straight through and finish does nothing.
         */
        private val same = rate == targetRate
        private val ratio = rate.toDouble() / targetRate
        private var buf = FloatArray(16_384)
        private var bufN = 0
        /**
         * buf holds source samples starting at absolute index base, so sample k is stored at buf[k
         * - base].
         */
        private var base = 0L // absolute source index of buf[0]
        private var outI = 0L // next output sample to emit
        /**
         * outBuf is reused and flushed every 4_096 outputs, so the out callback must copy before
         * returning.
         */
        private val outBuf = FloatArray(4_096)

        fun feed(src: FloatArray, count: Int) {
            if (same) { out(src, count); return }
            if (bufN + count > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, bufN + count))
            src.copyInto(buf, bufN, 0, count)
            bufN += count
            emit(final = false)
        }

        fun finish() { if (!same) emit(final = true) }

        private fun emit(final: Boolean) {
            val total = base + bufN
            // outLen is used only by the final flush and matches resample's count / ratio.
            val outLen = (total / ratio).toLong()
            var n = 0
            while (true) {
                val start = (outI * ratio).toLong()
                val end = maxOf(start + 1, ((outI + 1) * ratio).toLong())
                // Before the final flush, emission stops at the first window that needs samples
                // not yet received, so a partial window is never averaged. The final flush then
                // emits up to outLen with resample's clamping. E.g. at ratio 2.75625 with 10
                // samples, windows [0,2), [2,5) and [5,8) are emitted, and [8,11) waits.
                if (final) { if (outI >= outLen) break } else if (end > total) break
                val s = if (final) kotlin.math.min(total - 1, start) else start
                val e = if (final) kotlin.math.min(total, end) else end
                var sum = 0f
                for (k in s until e) sum += buf[(k - base).toInt()]
                outBuf[n] = sum / (e - s); n++; outI++
                if (n == outBuf.size) { out(outBuf, n); n = 0 }
            }
            if (n > 0) out(outBuf, n)
            // Drop the source samples before the next output position; they are no longer needed.
            val drop = ((outI * ratio).toLong() - base).coerceIn(0L, bufN.toLong()).toInt()
            if (drop > 0) {
                System.arraycopy(buf, drop, buf, 0, bufN - drop)
                bufN -= drop
                base += drop
            }
        }
    }
}
