/*
 * Orders set lists by name ignoring case, so "apple" comes before "Banana".
 */
package com.melbetia.app

import com.melbetia.app.setlist.SetList
import java.util.Comparator

class CatcherViewModelCreateSetComparator : Comparator<SetList> { override fun compare(a: SetList, b: SetList) =
    compareValues(a.name.lowercase(), b.name.lowercase()) }
