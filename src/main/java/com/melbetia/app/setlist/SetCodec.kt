/*
 * Turns set lists into a JSON array string and back, one object per set holding its id, name,
 * updatedAt and an entries array of song and steps pairs. Decoding never throws on bad data.
 */
package com.melbetia.app.setlist

import org.json.JSONArray
import org.json.JSONObject

/** JSON codec for [SetList]s (including entry steps). Defensive decode. */
object SetCodec {

    fun encode(sets: List<SetList>): String {
        val arr = JSONArray()
        for (s in sets) {
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("name", s.name)
                    .put("updatedAt", s.updatedAt)
                    .put(
                        "entries",
                        JSONArray().also { e ->
                            for (en in s.entries) {
                                e.put(JSONObject().put("song", en.songId).put("steps", en.steps))
                            }
                        },
                    ),
            )
        }
        return arr.toString()
    }

    fun decode(text: String): List<SetList> {
        if (text.isBlank()) return emptyList()
        // Text that is not a JSON array yields an empty list rather than an error.
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SetList>()
        for (i in 0 until arr.length()) {
            // Each set is decoded under its own runCatching, so a non-object element or a missing
            // id or name skips only that set.
            runCatching {
                val o = arr.getJSONObject(i)
                val entriesArr = o.optJSONArray("entries") ?: JSONArray()
                val entries = mutableListOf<SetEntry>()
                for (j in 0 until entriesArr.length()) {
                    runCatching {
                        val en = entriesArr.getJSONObject(j)
                        // An entry without a song string is dropped, and a missing steps value
                        // becomes 0 through optInt.
                        entries.add(SetEntry(en.getString("song"), en.optInt("steps")))
                    }
                }
                out.add(
                    SetList(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        entries = entries,
                        updatedAt = o.optLong("updatedAt"),
                    ),
                )
            }
        }
        return out
    }
}
