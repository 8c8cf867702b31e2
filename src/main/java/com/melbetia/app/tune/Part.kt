package com.melbetia.app.tune

import com.melbetia.app.dsp.Chord

/**
 * One section of a [Draft] / [SavedTune] — a named chord sequence.
 */
data class Part(val label: String, val chords: List<Chord>)
