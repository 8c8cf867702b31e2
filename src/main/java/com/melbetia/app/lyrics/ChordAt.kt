package com.melbetia.app.lyrics

/** A recognized chord and its position in the song (sec). */
data class ChordAt(val name: String, val sec: Float)
