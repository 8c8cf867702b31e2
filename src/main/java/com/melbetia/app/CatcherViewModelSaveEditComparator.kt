/*
 * Sorts saved tunes alphabetically by name without regard to case, so "b" comes after "A".
 */
package com.melbetia.app

import com.melbetia.app.tune.SavedTune
import java.util.Comparator

class CatcherViewModelSaveEditComparator : Comparator<SavedTune> { override fun compare(a: SavedTune, b: SavedTune) =
    compareValues(a.name.lowercase(), b.name.lowercase()) }
