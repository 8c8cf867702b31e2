/*
 * Splits audio into contiguous ranges covering every sample, cutting at quiet spots. RMS is
 * computed per 800-sample frame and smoothed over three frames. Each cut goes at the quietest
 * frame between MIN_SEC and MAX_SEC past the previous cut, and a tail shorter than MIN_SEC is
 * merged into the previous chunk.
 */
package com.melbetia.app.lyrics

import kotlin.math.sqrt

/**
 * Splits the 16 kHz/mono PCM into chunks of at most ~12 s (`MAX_SEC`), cut at the
 * quietest frame-RMS minimum.
 */
object Chunker {

    const val RATE = 16_000
    private const val MAX_SEC = 12f
    private const val MIN_SEC = 4f
    private const val FRAME = 800                   // 50 ms frames

    /** Ranges of the chunks in _source_ coordinates (sample indices in the [pcm]). */
    fun split(pcm: FloatArray): List<IntRange> {
        // At 16 kHz, maxS is 192_000 and minS is 64_000.
        val maxS = (MAX_SEC * RATE).toInt()
        val minS = (MIN_SEC * RATE).toInt()
        // An empty input gives one empty range.
        if (pcm.size <= maxS) return listOf(pcm.indices)

        // 1) RMS per 50 ms frames.
        val nFrames = pcm.size / FRAME
        val rms = FloatArray(nFrames) { f ->
            var s = 0.0
            val base = f * FRAME
            for (i in base until base + FRAME) s += (pcm[i] * pcm[i]).toDouble()
            sqrt(s / FRAME).toFloat()
        }
        // 2) Smooth with a +-1-frame window to get stable minima.
        val sm = FloatArray(nFrames) { f ->
            var s = 0f
            var n = 0
            for (j in maxOf(0, f - 1)..minOf(nFrames - 1, f + 1)) { s += rms[j]; n++ }
            s / n
        }

        // 3) Step through the MAX_SEC windows, cut at the quietest point.
        val chunks = mutableListOf<IntRange>()
        var start = 0
        while (pcm.size - start > maxS) {
            val winLo = (start + minS) / FRAME
            val winHi = minOf(nFrames - 1, (start + maxS) / FRAME)
            // Index of the minimum (smoothed RMS) frame in the window.
            var best = winLo
            for (f in winLo..winHi) if (sm[f] < sm[best]) best = f
            // The cut lands mid-frame; e.g. best frame 100 gives sample 80_400.
            val cut = best * FRAME + FRAME / 2
            chunks.add(start until cut)
            start = cut
        }
        // Either cut the remainder as a final chunk, or fold it into the last one
        // if it is shorter than MIN_SEC.
        if (pcm.size - start < minS && chunks.isNotEmpty()) {
            val last = chunks.removeAt(chunks.lastIndex)
            chunks.add(last.first until pcm.size)
        } else {
            chunks.add(start until pcm.size)
        }
        return chunks
    }
}
