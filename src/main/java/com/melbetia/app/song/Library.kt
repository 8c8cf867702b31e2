/*
 * Holds songs, set lists and deletion tombstones as one value, and compares or prunes them by
 * timestamp. countNewerThan indexes the other library by id and counts entries here that are
 * absent there or carry a later updatedAt. withDeletions merges tombstones through
 * LibraryMerge.mergeDeleted, then drops items whose tombstone is not older than their update.
 */
package com.melbetia.app.song

import com.melbetia.app.setlist.SetList

/** The whole shareable library. */
data class Library(
    val songs: List<Song>,
    val sets: List<SetList>,
    /** id → deleted-at ms. A tombstone: present here means this item was
     *  deleted. */
    val deleted: Map<String, Long> = emptyMap(),
) {
    /** How many entries in [this] are new or changed relative to [other]:
     *  songs and sets missing there or updated later here, plus deletions
     *  stamped later here than there. */
    fun countNewerThan(other: Library): Int {
        // associateBy keeps the last entry when other holds duplicate ids.
        val songByOther = other.songs.associateBy { it.id }
        val songsNewer = songs.count { song ->
            val match = songByOther[song.id]
            match == null || song.updatedAt > match.updatedAt
        }
        val setByOther = other.sets.associateBy { it.id }
        val setsNewer = sets.count { set ->
            val match = setByOther[set.id]
            match == null || set.updatedAt > match.updatedAt
        }
        // Deletions stamped later here than in the other library (or absent there).
        val delsNewer = deleted.count { (id, at) -> at > (other.deleted[id] ?: -1L) }
        return songsNewer + setsNewer + delsNewer
    }

    /** Fold additional tombstones into this library, clipping any item a
     *  tombstone beats. The result always has a clean merged [deleted] map. */
    fun withDeletions(more: Map<String, Long> = emptyMap()): Library {
        val all  = LibraryMerge.mergeDeleted(deleted, more)
        // An item survives only when its tombstone is strictly older. For example, a song updated
        // at 500 with a tombstone at 500 is dropped, while a tombstone at 499 keeps it; with no
        // tombstone the stamp is -1, so the item stays.
        val songsLive = songs.filter { (all[it.id] ?: -1L) < it.updatedAt }
        val setsLive   = sets.filter  { (all[it.id] ?: -1L) < it.updatedAt }
        return Library(songsLive, setsLive, all)
    }
}
