/*
 * Pairs two text values, tahunTanam and estKg, with no parsing or checks.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

data class BlockMeta(
    val tahunTanam: String,
    val estKg: String
)
