package com.melbetia.app.song

/**
 * One line of a chord sheet: the chords placed above it and its text.
 */
data class SheetLine(val chords: List<Placed>, val text: String) {
    /** True when the line carries no chords and no words, i.e. a blank row. */
    val isBlank: Boolean get() = chords.isEmpty() && text.isBlank()
}
