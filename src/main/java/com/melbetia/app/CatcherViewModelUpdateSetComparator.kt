/*
 * Compares set lists by lowercased name, so sorting ignores letter case.
 */
package com.melbetia.app

import com.melbetia.app.setlist.SetList
import java.util.Comparator

class CatcherViewModelUpdateSetComparator : Comparator<SetList> { override fun compare(a: SetList, b: SetList) =
    compareValues(a.name.lowercase(), b.name.lowercase()) }
