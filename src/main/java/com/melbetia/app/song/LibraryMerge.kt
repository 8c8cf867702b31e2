/*
 * Merges local and incoming songs, set lists and tombstone maps into one result per kind. mergeBy
 * seeds an insertion-ordered map with the base list, then walks the incoming list, adding unknown
 * ids and replacing those with a strictly later timestamp while counting both. The public merges
 * re-sort the result, and mergeDeleted keeps the larger stamp for each id.
 */
package com.melbetia.app.song

import com.melbetia.app.setlist.SetList

/**
 * Union-by-id merge of a shared library into the local one — local-first and
 * additive. Anything only on the incoming side is added; only-local items stay
 * untouched. When an id exists on both sides the NEWER one wins.
 */
object LibraryMerge {

    data class Merged<T>(val items: List<T>, val added: Int, val updated: Int)

    /** Each id's latest deletion, strongest stamp on either side. */
    fun mergeDeleted(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
        (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0L, b[it] ?: 0L) }

    /** Local-first union by id; the newer of a colliding pair wins. */
    private fun <T> mergeBy(
        base: List<T>,
        incoming: List<T>,
        id: (T) -> String,
        at: (T) -> Long,
    ): Merged<T> {
        val byId = LinkedHashMap<String, T>()
        // Duplicate ids within base collapse to the last one, which keeps the first one's
        // position.
        for (b in base) byId[id(b)] = b
        var added = 0; var updated = 0
        for (s in incoming) {
            val have = byId[id(s)]
            if (have == null) {
                byId[id(s)] = s
                added++
                continue
            }
            // Ties keep the local item. With base at 100, an incoming copy at 100 changes nothing,
            // while one at 101 replaces it and updated becomes 1.
            if (at(s) > at(have)) {
                byId[id(s)] = s
                updated++
            }
        }
        return Merged(byId.values.toList(), added, updated)
    }

    /** Songs: union by id, newer wins; sorted by title sort key. */
    fun merge(base: List<Song>, incoming: List<Song>): Merged<Song> =
        mergeBy(base, incoming, { it.id }, { it.updatedAt }).let {
            it.copy(items = it.items.sortedBy { s -> sortKey(s.title) })
        }

    /** Set lists — same union-by-id, newer wins; sorted by lowercase name. */
    fun mergeSets(base: List<SetList>, incoming: List<SetList>): Merged<SetList> =
        mergeBy(base, incoming, { it.id }, { it.updatedAt }).let {
            it.copy(items = it.items.sortedBy { s -> s.name.lowercase() })
        }
}
