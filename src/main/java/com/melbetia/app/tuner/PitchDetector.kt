/*
 * Estimates the fundamental of one mono window with YIN, returning null for too-short, quiet or
 * unpitched input. detect runs in fixed steps: it derives the lag range from the frequency limits,
 * gates on RMS, and fills the reused scratch array with the difference function, normalising it in
 * place. It then takes the first dip below threshold, may move to a deeper multiple of that lag,
 * and refines by parabolic interpolation. The scratch array is the only state kept between calls.
 */
package com.melbetia.app.tuner

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Monophonic pitch detection via the YIN algorithm (cumulative mean normalized
 * difference with parabolic refinement).
 */
class PitchDetector(
    private val sampleRate: Int,
    private val threshold: Double = 0.15,
    private val minFrequency: Double = 30.0,
    private val maxFrequency: Double = 1500.0,
    // RMS (linear PCM) below which a window is treated as silence.
    private val noiseGateRms: Double = 0.008
) {
    data class Result(val frequency: Double, val confidence: Double)

    // Difference scratch reused across calls to avoid reallocating it for every
    // detection; not safe for concurrent use.
    private var diff = DoubleArray(0)

    fun detect(buffer: FloatArray): Result? {
        val half = buffer.size / 2
        /**
         * Lags are periods in samples. Example at 44100 Hz with a 4096-sample window: half is
         * 2048, tauMin is 29 (1500 Hz) and tauMax is 1470 (30 Hz).
         */
        val tauMin = max(2, (sampleRate / maxFrequency).toInt())
        val tauMax = minOf(half - 1, (sampleRate / minFrequency).toInt())
        /**
         * At 44100 Hz any buffer of 65 samples or fewer ends here: half is then 32 or less, so
         * tauMax ≤ 31.
         */
        if (tauMax <= tauMin + 2) return null

        // Noise gate: a window that is quiet overall carries no pitch worth
        // reporting (and its CMNDF is dominated by noise floor).
        var energy = 0.0
        for (s in buffer) energy += (s * s).toDouble()
        val rms = sqrt(energy / buffer.size)
        if (rms < noiseGateRms) return null

        // Step 1+2: difference function and cumulative mean normalized diff.
        val diff = if (diff.size == tauMax + 1) diff else DoubleArray(tauMax + 1).also { diff = it }
        diff[0] = 0.0
        for (tau in 1..tauMax) {
            var sum = 0.0
            // Only the first half is compared, so i + tau stays below the buffer size for every
            // tau up to half − 1.
            for (i in 0 until half) {
                val delta = (buffer[i] - buffer[i + tau]).toDouble()
                sum += delta * delta
            }
            diff[tau] = sum
        }
        var runningSum = 0.0
        diff[0] = 1.0
        for (tau in 1..tauMax) {
            runningSum += diff[tau]
            // Dividing by the mean of the differences so far makes lags comparable; a zero running
            // sum, from all-equal samples, maps to 1, meaning no dip.
            diff[tau] = if (runningSum == 0.0) 1.0 else diff[tau] * tau / runningSum
        }

        // Step 3: first dip below the absolute threshold (favours fundamentals
        // over octave errors), descending to the local minimum.
        var tau = -1
        for (candidate in tauMin until tauMax) {
            if (diff[candidate] < threshold) {
                var best = candidate
                // Walking downhill from the first lag under the threshold uses the bottom of that
                // dip, not its edge.
                while (best + 1 < tauMax && diff[best + 1] < diff[best]) best++
                tau = best
                break
            }
        }
        if (tau < 0) return null

        // Step 4: octave check. When the chosen dip is shallow, look for the
        // deepest CMNDF value near each integer multiple of the lag (up to 8×)
        // and switch to a clearly deeper one.
        fun bestAround(center: Int): Int {
            val tolerance = maxOf(3, center / 30)
            val lo = max(tauMin, center - tolerance)
            val hi = minOf(tauMax, center + tolerance)
            var best = lo
            for (candidate in lo..hi) if (diff[candidate] < diff[best]) best = candidate
            return best
        }
        val first = diff[tau]
        if (first > OCTAVE_CHECK_MIN_DIP) {
            val multiples = (2..8)
                .takeWhile { tau * it <= tauMax }
                .map { bestAround(tau * it) }
            val minValue = multiples.minOfOrNull { diff[it] }
            if (minValue != null) {
                // Takes the smallest multiple within 1.5× plus 0.01 of the deepest value. Example:
                // a first dip of 0.10 with multiples at 0.03 and 0.02 gives a limit of 0.04, so
                // the 2× lag is picked; it is then accepted because 0.03 < 0.05.
                val deepest = multiples.first { diff[it] <= minValue * 1.5 + 0.01 }
                // The deeper lag must be well below the first dip and itself pass the threshold.
                if (diff[deepest] < 0.5 * first && diff[deepest] < threshold) {
                    tau = deepest
                }
            }
        }

        // Step 5: parabolic interpolation for sub-sample lag resolution.
        val x0 = if (tau > 1) tau - 1 else tau
        val x2 = if (tau + 1 <= tauMax) tau + 1 else tau
        val betterTau = if (x0 == tau || x2 == tau) {
            tau.toDouble()
        } else {
            val s0 = diff[x0]
            val s1 = diff[tau]
            val s2 = diff[x2]
            val denom = 2.0 * (2.0 * s1 - s2 - s0)
            // Vertex of the parabola through the three neighbouring values; a flat triple leaves
            // the integer lag.
            if (abs(denom) < 1e-12) tau.toDouble() else tau + (s2 - s0) / denom
        }

        val frequency = sampleRate / betterTau
        /**
         * Interpolation can push the estimate past the limits, so the final frequency is
         * range-checked again.
         */
        if (frequency < minFrequency || frequency > maxFrequency) return null
        /**
         * Confidence comes from the integer lag's normalised difference, clamped to 0..1.
         */
        return Result(frequency, (1.0 - diff[tau]).coerceIn(0.0, 1.0))
    }

    private companion object {
        // CMNDF value at the chosen lag above which multiples of the lag are checked.
        const val OCTAVE_CHECK_MIN_DIP = 0.04
    }
}
