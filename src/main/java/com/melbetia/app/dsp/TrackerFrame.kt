package com.melbetia.app.dsp

/** Output of the tracker for one analysis frame. */
data class TrackerFrame(
    val settled: Chord?,      // settled chord, if any
    val instant: Chord?,      // single-frame best guess
    val instantScore: Float,
    val chroma: FloatArray,   // chroma for this frame
    val rms: Float,
)
