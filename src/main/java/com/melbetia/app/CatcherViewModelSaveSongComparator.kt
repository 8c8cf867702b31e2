/*
 * Orders songs in ascending order by comparing the sortKey value of each title.
 */
package com.melbetia.app

import com.melbetia.app.song.Song
import com.melbetia.app.song.sortKey
import java.util.Comparator

class CatcherViewModelSaveSongComparator : Comparator<Song> { override fun compare(a: Song, b: Song) =
    compareValues(a.title.sortKey(), b.title.sortKey()) }
