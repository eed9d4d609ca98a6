package com.smart.harvestingapp.ui.home

/**
 * Set keeps each (fcba, section) pair once; adding a duplicate has no effect.
 */
private data class CekDoketMapScope(
    val pairs: Set<Pair<String, String>>  // (fcba, sectionNorm)
)
