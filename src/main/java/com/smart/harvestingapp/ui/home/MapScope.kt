/*
 * Wraps a set of string pairs, compared by content as a data class.
 */
package com.smart.harvestingapp.ui.home

data class MapScope(
    val pairs: Set<Pair<String, String>>
)
