/*
 * Orders Pair values by their first element, read as a nullable Int.
 */
package com.smart.harvestingapp.ui.panen

import kotlin.comparisons.compareValues

class PanenSortedByComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val av = (a as Pair<*, *>).first as Int?
        val bv = (b as Pair<*, *>).first as Int?
        return compareValues(av, bv)
    }
}
