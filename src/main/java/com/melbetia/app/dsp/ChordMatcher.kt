/*
 * Matches a 12-bin chroma against every root and ChordType template. A chord's score is the cosine
 * similarity of the chroma with its template, weighted by the type's prior and a caller's bias, so
 * a clean triad chroma scores about 1 against its own chord.
 */
package com.melbetia.app.dsp

import kotlin.math.sqrt

/** Template matcher from chroma to chords. */
object ChordMatcher {

    /** Multiplicative weight per chord, e.g. a key context favouring its own chords. */
    fun interface Bias { fun of(c: Chord): Float }

    /** Weighs every chord the same. */
    val NO_BIAS = Bias { 1f }

    /** A chord with the score it got. */
    data class Match(val chord: Chord, val score: Float)

    /** Best-scoring chord over all roots and types, or null for a chroma with no energy. */
    fun best(chroma: FloatArray, bias: Bias = NO_BIAS): Match? {
        var best: Match? = null
        for (root in 0..11) for (type in ChordType.entries) {
            val c = Chord(root, type)
            val s = score(chroma, c, bias)
            if (s > (best?.score ?: 0f)) best = Match(c, s)
        }
        return best
    }

    /**
     * Cosine of the chroma with the chord's 0/1 template, times the type prior and the bias.
     * Example: chroma C, E, G all 1 gives 1 for C major, 3/√12 ≈ 0.87 × 0.92 for C7 and 2/3 for
     * Em.
     */
    fun score(chroma: FloatArray, chord: Chord, bias: Bias): Float {
        var dot = 0f; var norm = 0f
        for (v in chroma) norm += v * v
        for (t in chord.tones) dot += chroma[t]
        // A silent chroma matches nothing.
        if (norm <= 1e-12f) return 0f
        return dot / sqrt(norm * chord.tones.size) * chord.type.prior * bias.of(chord)
    }
}
