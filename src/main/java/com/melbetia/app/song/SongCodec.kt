/*
 * Turns songs into a JSON array string and back, one object per song with every Song field. It is
 * both how SongRepository stores the songs and the library server's wire format (through
 * LibraryCodec). Decoding never throws on bad data.
 */
package com.melbetia.app.song

import org.json.JSONArray
import org.json.JSONObject

/** JSON codec for [Song]s (including tags). Defensive decode. */
object SongCodec {

    /** Writes [songs] as one JSON array. */
    fun encode(songs: List<Song>): String {
        val arr = JSONArray()
        for (s in songs) {
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("title", s.title)
                    .put("artist", s.artist)
                    .put("key", s.key)
                    .put("capo", s.capo)
                    .put("body", s.body)
                    .put("updatedAt", s.updatedAt)
                    .put("tags", JSONArray(s.tags)),
            )
        }
        return arr.toString()
    }

    /** Reads a JSON array of songs; blank text or text that is not an array gives an empty list. */
    fun decode(text: String): List<Song> {
        if (text.isBlank()) return emptyList()
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        // Each song is decoded on its own, so a non-object element or a missing id or title skips
        // only that song; other missing fields take Song's defaults, e.g. no "capo" gives 0.
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val tags = o.optJSONArray("tags") ?: JSONArray()
                Song(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    artist = o.optString("artist"),
                    key = o.optString("key"),
                    capo = o.optInt("capo"),
                    body = o.optString("body"),
                    updatedAt = o.optLong("updatedAt"),
                    tags = List(tags.length()) { tags.optString(it) },
                )
            }.getOrNull()
        }
    }
}
