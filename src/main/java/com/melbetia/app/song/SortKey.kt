/*
 * The song book's index order for titles: a key that compares case-insensitively and leaves a
 * leading article ("The", "A", "An") and leading punctuation out of the comparison.
 */
package com.melbetia.app.song

// Punctuation, then an optional article with its space, then more punctuation.
private val LEADING = Regex("^[^\\p{L}\\p{N}]*((the|an|a)\\s+)?[^\\p{L}\\p{N}]*")

/**
 * The sort key of a title. A value of an extension function type, so callers write either
 * sortKey(title) or title.sortKey().
 */
val sortKey: String.() -> String = {
    // "The Wall" → "wall", "'Round Midnight" → "round midnight", "Theme" stays "theme".
    trim().lowercase().replaceFirst(LEADING, "")
}
