/*
 * Edits a set list without changing it: each operation returns a copy with a new entries list, and
 * an out-of-range index returns the original set as is.
 */
package com.melbetia.app.setlist

/** Pure operations on a [SetList] (entry-preserving add/reorder/transpose). */
object SetOps {

    /** Append [songIds] (duplicates allowed), each at 0 transpose. */
    fun add(set: SetList, songIds: List<String>): SetList =
        set.copy(entries = set.entries + songIds.map { SetEntry(it) })

    fun remove(set: SetList, index: Int): SetList {
        if (index !in set.entries.indices) return set
        return set.copy(entries = set.entries.filterIndexed { i, _ -> i != index })
    }

    /** Move entry [index] by [delta] positions (negative moves up). */
    fun move(set: SetList, index: Int, delta: Int): SetList {
        val to = index + delta
        // Both source and target must be valid indices; moving index 0 by -1 gives -1, so the set
        // comes back unchanged.
        if (index !in set.entries.indices || to !in set.entries.indices) return set
        val list = set.entries.toMutableList()
        // After removeAt, to still names the final slot: moving index 1 by +1 in [A,B,C] removes B
        // and inserts it at 2, giving [A,C,B].
        val e = list.removeAt(index)
        list.add(to, e)
        return set.copy(entries = list)
    }

    /** Set the transpose for entry [index] (clamped to ±11). */
    fun setSteps(set: SetList, index: Int, steps: Int): SetList {
        if (index !in set.entries.indices) return set
        return set.copy(
            entries = set.entries.mapIndexed { i, e ->
                if (i == index) e.copy(steps = steps.coerceIn(-11, 11)) else e
            },
        )
    }

    /** Remove every occurrence of [songId]. */
    fun withoutSong(set: SetList, songId: String): SetList =
        set.copy(entries = set.entries.filterNot { it.songId == songId })
}
