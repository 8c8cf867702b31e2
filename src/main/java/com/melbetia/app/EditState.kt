package com.melbetia.app

import com.melbetia.app.tune.Draft
import com.melbetia.app.tune.LogEntry

/** The tune currently open in the editor. [id] and [key] may be null. */
data class EditState(
    val id: String?,
    val name: String,
    val draft: Draft,
    val log: List<LogEntry>,
    val key: String?,
    /** An attached recording, or null. */
    val audio: AudioRef? = null,
    /** Whether a save should keep the attachment. */
    val keepAudio: Boolean = true,
    /** True while the attachment is being processed. */
    val audioBusy: Boolean = false,
    /** A message to show about the attachment, or null. */
    val notice: String? = null,
)
