/*
 * Lists the chord qualities, each with a display suffix, its pitch-class offsets from the root and
 * a prior weight; the priors fall from plain triads to the less common shapes.
 */
package com.melbetia.app.dsp

/**
 * Chord qualities the matcher searches over. Each type lists its interval
 * mask (semitones above the root) and a prior weight — a small nudge that
 * breaks near-ties in favour of the simpler shapes.
 */
enum class ChordType(val suffix: String, val intervals: IntArray, val prior: Float) {
    MAJOR("",     intArrayOf(0, 4, 7),       1.00f),
    MINOR("m",    intArrayOf(0, 3, 7),       0.98f),
    /**
     * The seventh chords contain the full major or minor triad plus one tone, and their lower
     * priors keep the triad ahead when the scores are close.
     */
    DOM7("7",     intArrayOf(0, 4, 7, 10),   0.92f),
    MIN7("m7",    intArrayOf(0, 3, 7, 10),   0.90f),
    MAJ7("maj7",  intArrayOf(0, 4, 7, 11),   0.82f),
    SUS4("sus4",  intArrayOf(0, 5, 7),       0.74f),
    SUS2("sus2",  intArrayOf(0, 2, 7),       0.72f),
    DIM("dim",    intArrayOf(0, 3, 6),       0.72f),
}
