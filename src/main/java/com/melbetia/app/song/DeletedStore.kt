/*
 * Stores deleted song ids with their deletion times as one JSON string in private shared
 * preferences. add reads the whole map, merges in the new entry and saves the whole map again.
 */
package com.melbetia.app.song

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Keeps deleted song ids with the time of their deletion in shared preferences.
 */
class DeletedStore(context: Context) {
  private val prefs = context.applicationContext
    .getSharedPreferences("melbetia", Context.MODE_PRIVATE)

  /**
   * Stored text that is not valid JSON reaches LibraryCodec.decodeDeleted as null.
   */
  fun load(): Map<String, Long> = LibraryCodec.decodeDeleted(
    runCatching { JSONObject(prefs.getString(KEY, "{}") ?: "{}") }.getOrNull()
  )

  fun save(deleted: Map<String, Long>) =
    prefs.edit().putString(KEY, LibraryCodec.encodeDeleted(deleted).toString()).apply()

  /** Records the id as deleted at the given time, replacing any earlier entry for it. */
  fun add(id: String, at: Long = System.currentTimeMillis()) =
    save(load() + (id to at))

  private companion object {
    const val KEY = "deleted_ids"
  }
}
