/*
 * Streams mono float PCM through a MediaCodec AAC encoder into an MP4 file via MediaMuxer. The
 * constructor configures and starts the encoder. write converts samples to 16-bit, queues them and
 * drains encoded output after each buffer. finish sends end-of-stream, drains to the end and
 * releases both objects. The muxer starts only when the encoder reports its output format, and
 * write does nothing once finish has run.
 */
package com.melbetia.app.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

// Encodes mono float PCM to ~96 kbps AAC-LC with the platform encoder and
// writes it into an MP4 container.
class AacRecorder(private val file: File, private val sampleRate: Int) {

    private val codec = MediaCodec.createEncoderByType(MIME)
    private val muxer = MediaMuxer(file.path,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val info = MediaCodec.BufferInfo()
    /**
     * Muxer track index, set when the output format arrives, and -1 until then.
     */
    private var track = -1
    private var muxing = false
    /**
     * Count of samples queued so far, which drives both timestamps and durationMs.
     */
    private var samples = 0L
    private var done = false

    init {
        codec.configure(
            MediaFormat.createAudioFormat(MIME, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            },
            null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    /**
     * Whole milliseconds of queued samples, e.g. 66150 samples at 44100 Hz gives 1500.
     */
    val durationMs: Long get() = (samples * 1000) / sampleRate

    /** Feed captured mono float PCM. */
    fun write(pcm: FloatArray, from: Int, count: Int) {
        if (done) return
        var off = 0
        while (off < count) {
            val idx = codec.dequeueInputBuffer(10_000)
            // If no input buffer frees up within 10 ms, output is drained to make room before
            // retrying.
            if (idx < 0) { drain(); continue }
            val buf = codec.getInputBuffer(idx)!!
            buf.clear()
            // Each 16-bit sample takes two bytes, so a 16384-byte buffer holds at most 8192
            // samples.
            val n = minOf(count - off, buf.capacity() / 2)
            for (i in 0 until n) {
                val s = pcm[from + off + i].coerceIn(-1f, 1f)
                buf.putShort((s * Short.MAX_VALUE).toInt().toShort())
            }
            codec.queueInputBuffer(idx, 0, n * 2,
                samples * 1_000_000L / sampleRate, 0)
            samples += n
            off += n
            drain()
        }
    }

    fun finish() {
        if (done) return
        done = true
        try {
            val idx = codec.dequeueInputBuffer(1_000_000)
            if (idx >= 0)
                codec.queueInputBuffer(idx, 0, 0, samples * 1_000_000L / sampleRate,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Drains until the end-of-stream buffer arrives or about 200 empty 10 ms polls pass.
            drain(untilEnd = true)
        } finally {
            runCatching { codec.stop() }
            codec.release()
            // The muxer is stopped only if the format change started it, and it is released either
            // way.
            if (muxing) runCatching { muxer.stop() }
            muxer.release()
        }
    }

    private fun drain(untilEnd: Boolean = false) {
        var emptyTries = 0
        while (true) {
            // Polls without waiting during write, and waits 10 ms per poll while finishing.
            val out = codec.dequeueOutputBuffer(info, if (untilEnd) 10_000 else 0)
            when {
                out == MediaCodec.INFO_TRY_AGAIN_LATER ->
                    if (untilEnd && emptyTries++ < 200) continue else return
                out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxing = true
                }
                out >= 0 -> {
                    val buf = codec.getOutputBuffer(out)!!
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0)
                        info.size = 0   // csd arrived via the format change
                    // Samples produced before the muxer has started are dropped.
                    if (info.size > 0 && muxing) {
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        muxer.writeSampleData(track, buf, info)
                    }
                    codec.releaseOutputBuffer(out, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private companion object { const val MIME = "audio/mp4a-latm" }
}
