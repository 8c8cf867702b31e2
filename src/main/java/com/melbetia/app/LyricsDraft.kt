/*
 * A song made from a take's heard words: the title and chord-sheet body that the song editor
 * opens with after a lyrics run.
 */
package com.melbetia.app

/** The editor's prefill from a lyrics run: [title] from the take, [body] the chords over the words. */
data class LyricsDraft(val title: String, val body: String)
