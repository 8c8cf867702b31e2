/*
 * Models lyrics progress as a sealed set, so an exhaustive when must cover idle, downloading,
 * recognizing and failed.
 */
package com.melbetia.app

/** Progress of the lyrics feature. */
sealed interface LyricsState {
    /**
     * A singleton that carries no progress or message.
     */
    data object Idle : LyricsState

    /** Downloading, with progress in [percent]. */
    data class Downloading(val percent: Int) : LyricsState

    /** Recognizing, with progress in [percent]. */
    data class Working(val percent: Int) : LyricsState

    /** Failed, with the reason in [message]. */
    data class Failed(val message: String) : LyricsState
}
