/*
 * Computes an unscaled forward DFT in place, using the e^(−i) sign convention. Indices are first
 * permuted by bit reversal, then log2 n butterfly stages run with growing block size. Twiddles
 * come from half-length cosine and sine tables, and each stage reads them with stride n / size.
 */
package com.melbetia.app.dsp

/**
 * Iterative radix-2 Cooley–Tukey FFT operating in place. [n] must be a power of two.
 */
class Fft(private val n: Int) {
    private val cosT = FloatArray(n / 2) { kotlin.math.cos(2 * Math.PI * it / n).toFloat() }
    private val sinT = FloatArray(n / 2) { (-kotlin.math.sin(2 * Math.PI * it / n)).toFloat() }
    /**
     * Bit reversal of the low log2 n bits; for example, with n 8, index 1 (001) maps to 4 (100).
     */
    private val rev = IntArray(n) { Integer.reverse(it) ushr (Integer.SIZE - Integer.numberOfTrailingZeros(n)) }

    /** Transforms [re]/[im] in place. Both must have length [n]. */
    fun transform(re: FloatArray, im: FloatArray) {
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when j > i exchanges each pair once.
            if (j > i) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var size = 2
        while (size <= n) {
            val half = size / 2
            // A block of this size needs twiddle angles at multiples of 2π/size, which the tables
            // hold at every step-th entry.
            val step = n / size
            var i = 0
            while (i < n) {
                var k = 0
                for (j in i until i + half) {
                    val wr = cosT[k]; val wi = sinT[k]
                    val tr = re[j + half] * wr - im[j + half] * wi
                    val ti = re[j + half] * wi + im[j + half] * wr
                    re[j + half] = re[j] - tr; im[j + half] = im[j] - ti
                    re[j] += tr; im[j] += ti
                    k += step
                }
                i += size
            }
            size *= 2
        }
    }
}
