/*
 * Converts a Library to and from JSON text with songs, sets and deleted keys, passing the two
 * lists to SongCodec and SetCodec. Decoding is lenient: a bare array is read as songs only, and
 * text that is not a JSON object yields an empty library instead of throwing.
 */
package com.melbetia.app.song

import com.melbetia.app.setlist.SetCodec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LibraryCodec {
    fun encodeDeleted(deleted: Map<String, Long>): JSONObject =
        JSONObject().apply { deleted.forEach { put(it.key, it.value) } }

    fun decodeDeleted(o: JSONObject?): Map<String, Long> =
        o?.keys()?.asSequence()?.associateWith { o.optLong(it) } ?: emptyMap()

    @Throws(JSONException::class)
    fun encode(lib: Library): String = JSONObject()
        .put("songs",   JSONArray(SongCodec.encode(lib.songs)))
        .put("sets",    JSONArray(SetCodec.encode(lib.sets)))
        .put("deleted", encodeDeleted(lib.deleted))
        .toString()

    fun decode(text: String): Library {
        val t = text.trim()
        if (t.startsWith("[")) return Library(SongCodec.decode(t), emptyList())   // bare song array
        // Missing songs, sets or deleted keys become empty input rather than an error.
        val o = runCatching { JSONObject(t) }.getOrNull() ?: return Library(emptyList(), emptyList())
        return Library(
            SongCodec.decode(o.optJSONArray("songs")?.toString() ?: ""),
            SetCodec .decode(o.optJSONArray("sets") ?.toString() ?: ""),
            decodeDeleted(o.optJSONObject("deleted")),
        )
    }
}
