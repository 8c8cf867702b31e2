/*
 * Immutable snapshot of chord, chroma, level, timeline, key and recording status, with every field
 * defaulted so an empty instance is valid.
 */
package com.melbetia.app

import com.melbetia.app.dsp.Chord
import com.melbetia.app.dsp.Key
import com.melbetia.app.dsp.Segment

/**
 * Generated equals and hashCode compare the chroma FloatArray by reference, not by contents.
 */
data class CatcherState(
    val settled: Chord? = null,       // stable committed chord
    val instant: Chord? = null,
    val chroma: FloatArray = FloatArray(12),
    val level: Float = 0f,
    val timeline: List<Segment> = emptyList(),
    val key: Key? = null,
    val keyIsManual: Boolean = false,
    val paused: Boolean = false,
    val holdFrames: Int = 3,
    val error: String? = null,
    val recording: Boolean = false,
    val recMs: Long = 0L,             // elapsed recording ms
    val continuing: String? = null,
)
