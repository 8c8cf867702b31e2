/*
 * Private comparator that orders set lists by lowercased name, so letter case makes no difference.
 */
package com.melbetia.app

import com.melbetia.app.setlist.SetList
import java.util.Comparator

private class SpecialSetComparator : Comparator<SetList> {
    override fun compare(a: SetList, b: SetList) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
