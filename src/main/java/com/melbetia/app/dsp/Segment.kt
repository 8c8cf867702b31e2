package com.melbetia.app.dsp

/** A time segment assigned to one chord, with an optional alternative chord. */
data class Segment(
    val chord: Chord,
    val startMs: Long,
    val endMs: Long,
    val runnerUp: Chord? = null,
) { val durationMs get() = endMs - startMs }
