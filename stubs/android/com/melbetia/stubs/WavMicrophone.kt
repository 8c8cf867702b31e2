/*
 * Stand-in for the device's microphone under Robolectric: AudioRecord reads the samples of a WAV
 * file (16-bit PCM, 44100 Hz, mono) at the pace a real microphone delivers them, then silence
 * after its end. Tests install one with [WavMicrophone.play]; the start installs one when the
 * system property melbetia.mic names a file.
 */
package com.melbetia.stubs

import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavMicrophone {

    /** Makes every AudioRecord read [wav] from its start (one long-lived source, as the shadow wants). */
    fun play(wav: File) = ShadowAudioRecord.setSource(WavSource(wav))

    /** The microphone the start uses: the file in the melbetia.mic property, if any. */
    fun fromProperty() {
        System.getProperty("melbetia.mic")?.takeIf { it.isNotBlank() }?.let { play(File(it)) }
    }
}

/** Hands out the file's samples in order, no faster than 44,100 a second, then zeros. */
class WavSource(wav: File) : ShadowAudioRecord.AudioRecordSource {
    private val samples: ShortArray = readPcm(wav)
    private var pos = 0

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        synchronized(this) {
            // A blocking read takes as long as the samples last: 2,048 samples are 46.4 ms. (A
            // sleep, not a clock: Robolectric runs the app's clocks by its own schedule.)
            if (isBlocking) Thread.sleep(sizeInShorts * 1000L / RATE)
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = if (pos + i < samples.size) samples[pos + i] else 0
            }
            pos += sizeInShorts
            return sizeInShorts
        }
    }

    private companion object {
        const val RATE = 44100

        /** The "data" chunk of a RIFF/WAVE file as 16-bit samples. */
        fun readPcm(wav: File): ShortArray {
            val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12
            while (at + 8 <= b.limit()) {
                val id = String(ByteArray(4) { b.get(at + it) }, Charsets.US_ASCII)
                val size = b.getInt(at + 4)
                if (id == "data") {
                    val n = minOf(size, b.limit() - at - 8) / 2
                    return ShortArray(n) { b.getShort(at + 8 + it * 2) }
                }
                // Chunks are padded to an even length.
                at += 8 + size + (size and 1)
            }
            error("$wav has no data chunk")
        }
    }
}
