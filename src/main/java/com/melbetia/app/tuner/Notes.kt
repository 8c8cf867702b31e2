/*
 * Converts between Hz and MIDI note numbers in equal temperament, with A4 = 440 Hz at MIDI 69, and
 * measures cents away from a note.
 */
package com.melbetia.app.tuner

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

object Notes {
    private val NAMES = arrayOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

    private fun log2(x: Double): Double = ln(x) / ln(2.0)

    fun frequencyOf(midi: Int): Double = 440.0 * 2.0.pow((midi - 69) / 12.0)

    fun nearestMidi(frequency: Double): Int = (69.0 + 12.0 * log2(frequency / 440.0)).roundToInt()

    fun centsFrom(frequency: Double, midi: Int): Double = 1200.0 * log2(frequency / frequencyOf(midi))

    /**
     * MIDI 60 becomes "C4"; floorMod and floorDiv keep negative numbers valid, e.g. −1 gives
     * "B-2".
     */
    fun label(midi: Int): String = NAMES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1)
}
