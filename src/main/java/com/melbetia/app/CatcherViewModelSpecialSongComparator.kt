/*
 * Private comparator that orders songs in ascending order by the sortKey of their titles.
 */
package com.melbetia.app

import com.melbetia.app.song.Song
import com.melbetia.app.song.sortKey
import java.util.Comparator

private class SpecialSongComparator : Comparator<Song> {
    override fun compare(a: Song, b: Song) = compareValues(a.title.sortKey(), b.title.sortKey())
}
