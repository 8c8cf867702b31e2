package com.melbetia.app.tune

/**
 * A named, saved tune.
 *
 * [log] carries the rhythmic stream — every sounded chord (named)
 * with its start time and duration.
 *
 * [audio] is an optional audio reference for the tune, and
 * [audioOffsetMs] an offset in milliseconds within it.
 */
data class SavedTune(
    val id: String,
    val name: String,
    val savedAt: Long,
    val key: String?,
    val parts: List<Part>,
    val order: String,
    val log: List<LogEntry>,
    val audio: String? = null,
    val audioOffsetMs: Long = 0L,
)
