package com.melbetia.app.setlist

/** One song in a [SetList], with its own transpose in semitones. */
data class SetEntry(val songId: String, val steps: Int = 0)
