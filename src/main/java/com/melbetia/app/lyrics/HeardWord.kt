package com.melbetia.app.lyrics

/** A recognized word and the time it was heard (sec).
 *  [lineStart] marks a word that starts a display line. */
data class HeardWord(val text: String, val startSec: Float, val lineStart: Boolean = false)
