/*
 * Orders Triples by their String third element; a non-Triple argument throws ClassCastException.
 */
package com.smart.harvestingapp.ui.panen

class TripleThirdComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Triple<*, *, String>).third,
        (b as Triple<*, *, String>).third
    )
}
