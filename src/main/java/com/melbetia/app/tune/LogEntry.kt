package com.melbetia.app.tune

import com.melbetia.app.dsp.Chord

/** One sounded chord with its start time and duration. */
data class LogEntry(val chord: Chord, val startMs: Long, val durationMs: Long)
