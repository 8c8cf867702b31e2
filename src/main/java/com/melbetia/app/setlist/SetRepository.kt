/*
 * Keeps all set lists as one JSON string under one key in private SharedPreferences, so each save
 * replaces the whole collection.
 */
package com.melbetia.app.setlist

import android.content.Context
import androidx.core.content.edit

/** Persists [SetList]s in SharedPreferences. */
class SetRepository(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("melbetia", Context.MODE_PRIVATE)

    /**
     * An absent key reads as blank text, which decodes to an empty list.
     */
    fun load(): List<SetList> = SetCodec.decode(prefs.getString(KEY, "") ?: "")

    fun save(sets: List<SetList>) {
        prefs.edit { putString(KEY, SetCodec.encode(sets)) }
    }

    private companion object {
        const val KEY = "set_lists"
    }
}
