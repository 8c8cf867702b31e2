/*
 * Stores the saved tunes as a single TuneCodec-encoded string in private shared preferences. save
 * replaces the whole list each time.
 */
package com.melbetia.app.tune

import android.content.Context
import android.content.SharedPreferences

class TuneRepository(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("melbetia", Context.MODE_PRIVATE)

    fun load(): List<SavedTune> = TuneCodec.decode(prefs.getString(KEY, "") ?: "")

    fun save(tunes: List<SavedTune>) {
        // apply() writes to disk in the background without blocking the caller.
        prefs.edit().putString(KEY, TuneCodec.encode(tunes)).apply()
    }

    private companion object { const val KEY = "saved_tunes" }
}
