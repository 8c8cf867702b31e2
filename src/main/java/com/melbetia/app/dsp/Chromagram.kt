/*
 * Builds one normalised 12-bin chroma vector per call to compute. It Hann-windows the newest
 * analysisLen samples into a zero-padded FFT buffer and keeps only local-maximum magnitude peaks
 * between minBin and maxBin. Each peak is refined by parabolic interpolation and snapped to its
 * nearest semitone. It adds to that pitch class a weight based on its relative magnitude and its
 * rise over the previous call, and the result is scaled so the largest bin is 1. Because prevMag
 * persists between calls and the scratch buffers are reused, calls on one instance must be
 * sequential and fed from a single stream.
 */
package com.melbetia.app.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Converts one analysis window into a 12-bin chroma vector (index = pitch class,
 * C=0). For each spectral peak in the useful range we take its magnitude and
 * **refine its frequency with parabolic interpolation** over the magnitudes of
 * the neighbouring bins, so the energy lands on the true pitch instead of
 * smearing across a whole bin.
 *
 * Bins are limited to [LOW_HZ]..[HIGH_HZ] and the **spectral flux**
 * (positive magnitude rise since the previous window) weights each peak up,
 * so the newly-struck notes of a chord change dominate over the ring.
 */
class Chromagram(
    private val sampleRate: Int,
    private val n: Int,
    /** How many of the most-recent samples to actually analyze (1 .. [n]). The
     *  rest of [n] is zero-padding. Lowering this gives time-localized windows;
     *  frequency resolution drops as sampleRate / analysisLen, so this is a
     *  trade-off: small values = snappy boundaries, fuzzier note discrimination. */
    private val analysisLen: Int = n,
) {
    private val fft = Fft(n)
    // Symmetric Hann over [analysisLen]; positions beyond it are zero-padded.
    private val hann = FloatArray(analysisLen) {
        (0.5 - 0.5 * cos(2 * PI * it / (analysisLen - 1))).toFloat()
    }
    private val re = FloatArray(n)
    private val im = FloatArray(n)
    private val mag = FloatArray(n / 2)
    /**
     * Only bins minBin−1..maxBin+1 are ever written; the rest stay zero.
     */
    private val prevMag = FloatArray(n / 2)

    /**
     * Example: at 44100 Hz with n 4096, minBin = ceil(6.04) = 7 and maxBin = floor(130.03) = 130.
     * The clamps leave room for the k−1 and k+1 guard bins.
     */
    private val minBin = ceil(LOW_HZ * n / sampleRate).toInt().coerceAtLeast(2)
    private val maxBin = floor(HIGH_HZ * n / sampleRate).toInt().coerceAtMost(n / 2 - 2)

    fun compute(samples: FloatArray): FloatArray {
        require(samples.size == n)
        // Window the last analysisLen samples into the start of the buffer;
        // the remainder is zero padding. When analysisLen == n this is a plain copy.
        val offset = n - analysisLen
        // Example: with n 4096 and analysisLen 2048, samples 2048..4095 fill re[0..2047].
        for (i in 0 until analysisLen) { re[i] = samples[offset + i] * hann[i]; im[i] = 0f }
        for (i in analysisLen until n) { re[i] = 0f; im[i] = 0f }
        fft.transform(re, im)

        // Magnitude in range (plus one guard bin each side) and its strongest bin.
        var maxMag = 0f
        for (k in minBin - 1..maxBin + 1) {
            mag[k] = sqrt(re[k] * re[k] + im[k] * im[k])
            if (k in minBin..maxBin && mag[k] > maxMag) maxMag = mag[k]
        }

        val out = FloatArray(12)
        // A silent window returns all zeros before prevMag is updated, so the next window's flux
        // is measured against the last non-silent one.
        if (maxMag <= 0f) return out
        val floor = PEAK_FLOOR * maxMag

        for (k in minBin..maxBin) {
            val v = mag[k]
            // Presence + local-max peak-pick: only treat this bin as a note if
            // it clears the floor, rises above its left neighbour and is not
            // below its right one.
            if (v < floor || v <= mag[k - 1] || v < mag[k + 1]) continue
            // Parabolic (quadratic) interpolation on the three magnitudes
            // straddling the peak to refine its position in units of bins.
            val alpha = mag[k - 1]; val beta = v; val gamma = mag[k + 1]
            val denom = alpha - 2 * beta + gamma
            // Example: magnitudes 2, 4, 3 give denom −3 and delta 0.167, which shifts the peak a
            // sixth of a bin toward the larger neighbour.
            val delta = if (abs(denom) < 1e-9f) 0f
                        else (0.5f * (alpha - gamma) / denom).coerceIn(-0.5f, 0.5f)

            // The refined frequency decides the pitch class.
            val freq = (k + delta) * sampleRate / n
            // Example: k 10 with delta 0.167 at 44100/4096 gives about 109.5 Hz, MIDI 44.92,
            // nearest 45; it is 0.08 semitone off, so the peak is kept.
            val midi = 12.0 * ln(freq / 440.0) / ln(2.0) + 69.0   // continuous MIDI
            val nearest = midi.roundToInt()
            // Only keep peaks whose refined frequency sits within 38 cents
            // of an exact semitone.
            if (abs(midi - nearest) > MAX_CENTS_OFF) continue

            // Spectral flux: positive rise over the (decayed) previous window.
            val prevMax = maxOf(prevMag[k - 1], prevMag[k], prevMag[k + 1]) * RING_DECAY
            // A peak with no earlier energy gets the full rise. Example: v 3 against a decayed
            // previous maximum of 1 gives ratio 3, flux clamped to 2 and weight 2.5, while a
            // steady ring gives flux 0 and weight 1.
            val flux = if (prevMax <= 0f) MAX_RISE
                       else (v / prevMax - 1f).coerceIn(0f, MAX_RISE)

            val weight = 1f + ONSET_GAIN * flux / MAX_RISE
            // MIDI number mod 12 makes C equal 0, for example MIDI 60 maps to bin 0.
            out[((nearest % 12) + 12) % 12] += weight * (v / maxMag).pow(WEIGHT_POWER)
        }
        // Saved for the next call's flux.
        mag.copyInto(prevMag)

        var m = 0f; for (v in out) if (v > m) m = v
        if (m > 0f) for (i in out.indices) out[i] /= m
        return out
    }

    companion object {
        const val LOW_HZ = 65.0    // about C2
        const val HIGH_HZ = 1400.0
        private const val PEAK_FLOOR = 0.10f
        private const val WEIGHT_POWER = 0.7f
        private const val MAX_RISE = 2f
        private const val ONSET_GAIN = 1.5f
        /** Largest distance (in semitones) from an exact semitone a peak may have. */
        private const val MAX_CENTS_OFF = 0.38
        /** Decay applied to the previous window's magnitudes before measuring
         *  how much a peak rose. */
        private const val RING_DECAY = 0.9f
    }
}
