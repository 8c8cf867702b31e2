/*
 * Keeps all songs as one SongCodec JSON string under one key in private SharedPreferences, so each
 * save replaces the whole collection.
 */
package com.melbetia.app.song

import android.content.Context
import androidx.core.content.edit

/** Persists [Song]s in SharedPreferences. */
class SongRepository(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("melbetia", Context.MODE_PRIVATE)

    /**
     * An absent key reads as blank text, which decodes to an empty list.
     */
    fun load(): List<Song> = SongCodec.decode(prefs.getString(KEY, "") ?: "")

    /** Replaces the stored songs with [songs]. */
    fun save(songs: List<Song>) {
        prefs.edit { putString(KEY, SongCodec.encode(songs)) }
    }

    private companion object {
        const val KEY = "songs"
    }
}
