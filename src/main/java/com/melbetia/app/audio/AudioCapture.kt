/*
 * Turns microphone input into a cold Flow of overlapping sample windows. Each collection opens its
 * own AudioRecord and reads one hop of samples at a time. It slides each hop into a fixed window
 * and emits a copy. The recorder is released when collection ends or fails.
 */
package com.melbetia.app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

// Captures 44.1 kHz mono 16-bit PCM from the microphone.
class AudioCapture {

    companion object {
        const val SAMPLE_RATE = 44100
        const val HOP = 2048    // 46.4 ms
        const val WINDOW = 16384 // 371 ms
        const val HOP_MS = 1000f * HOP / SAMPLE_RATE
    }

    // Each emission is the full rolling window, advanced by one hop.
    fun windows(): Flow<FloatArray> = flow {
        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, HOP * 4))
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Microphone could not be opened")
        }
        try {
            record.startRecording()
            val ring = FloatArray(WINDOW)
            val chunk = ShortArray(HOP)
            while (currentCoroutineContext().isActive) {
                var got = 0
                // read may return fewer samples than asked for, so it loops until a full hop is in
                // chunk.
                while (got < HOP) {
                    val n = record.read(chunk, got, HOP - got)
                    // A return of zero or a negative error code ends the flow with an
                    // IllegalStateException.
                    check(n > 0) { "Microphone read failed ($n)" }
                    got += n
                }
                // The window shifts left by one hop and the new samples are appended, scaled to
                // roughly -1..1. Until eight hops have been read, the front of the window still
                // holds zeros.
                System.arraycopy(ring, HOP, ring, 0, WINDOW - HOP)
                for (i in 0 until HOP) ring[WINDOW - HOP + i] = chunk[i] / 32768f
                // Emit a copy: the next loop iteration mutates `ring`.
                emit(ring.copyOf())
            }
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }.flowOn(Dispatchers.IO)
}
