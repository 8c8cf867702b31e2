/*
 * Turns a list of saved tunes into one JSON array string and back, using org.json. encode writes
 * each tune as an object with nested parts and compact three-element log rows. decode parses the
 * array and rebuilds each tune through decodeOne, which throws on any missing required field or
 * unreadable chord. Chords are stored only by their name, and reading them back depends on
 * Chord.parse accepting that name.
 */
package com.melbetia.app.tune

import com.melbetia.app.dsp.Chord
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codec for the saved-tune library. Format:
 *
 * ```json
 * [{"id":"…","name":"…","savedAt":169…,"key":"G","order":"A A B A",
 *   "parts":[{"label":"A","chords":["G","C","G","G"]}],
 *   "log":[["G",0,11000],["C",11000,8000]]}]
 * ```
 *
 * The whole library is a single array. Entries without `key`/`audio`
 * decode as no-key / no-audio; entries that fail to decode are skipped.
 */
object TuneCodec {

    fun encode(tunes: List<SavedTune>): String {
        val arr = JSONArray()
        for (t in tunes) {
            arr.put(JSONObject().apply {
                put("id", t.id)
                put("name", t.name)
                put("savedAt", t.savedAt)
                t.key?.let { put("key", it) }
                put("order", t.order)
                // The offset is written only when audio is present; otherwise it is absent and
                // decodes as 0 through optLong.
                t.audio?.let { put("audio", it); put("audioOffset", t.audioOffsetMs) }
                put("parts", JSONArray().apply {
                    for (p in t.parts) {
                        put(JSONObject().apply {
                            put("label", p.label)
                            put("chords", JSONArray(p.chords.map { it.name }))
                        })
                    }
                })
                put("log", JSONArray().apply {
                    // The element order here must match the indices 0, 1 and 2 that decodeOne
                    // reads.
                    for (e in t.log) put(JSONArray().put(e.chord.name).put(e.startMs).put(e.durationMs))
                })
            })
        }
        return arr.toString()
    }

    fun decode(text: String): List<SavedTune> {
        if (text.isBlank()) return emptyList()
        // Malformed text yields an empty library instead of throwing.
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            runCatching { decodeOne(arr.getJSONObject(i)) }.getOrNull()
        }
    }

    private fun decodeOne(o: JSONObject): SavedTune {
        val parts = o.getJSONArray("parts").let { ps ->
            (0 until ps.length()).map { i ->
                val p = ps.getJSONObject(i)
                val chordsArr = p.getJSONArray("chords")
                Part(
                    label = p.getString("label"),
                    chords = (0 until chordsArr.length()).map {
                        // If Chord.parse returns null, the !! throws, and the runCatching in
                        // decode drops the whole tune, not just the chord.
                        Chord.parse(chordsArr.getString(it))!!
                    },
                )
            }
        }
        // Each log row is [chord name, start ms, duration ms].
        val log = o.getJSONArray("log").let { la ->
            (0 until la.length()).map { i ->
                val row = la.getJSONArray(i)
                LogEntry(Chord.parse(row.getString(0))!!, row.getLong(1), row.getLong(2))
            }
        }
        // optString returns an empty string for an absent key, so takeIf maps a missing key or
        // audio to null.
        return SavedTune(
            id = o.getString("id"),
            name = o.getString("name"),
            savedAt = o.getLong("savedAt"),
            key = o.optString("key").takeIf { it.isNotEmpty() },
            parts = parts,
            order = o.getString("order"),
            log = log,
            audio = o.optString("audio").takeIf { it.isNotEmpty() },
            audioOffsetMs = o.optLong("audioOffset"),
        )
    }
}
