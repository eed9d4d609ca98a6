/*
 * Holds per-block counts for one document; janjangRumus defaults to totaljanjang minus abnormal,
 * so 50 and 3 give 47.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

data class AggregatedItem(
    val blok: String,
    val totaljanjang: Int,
    val abnormal: Int = 0,
    val brondolan: Int,
    val mentah: Int,
    val nodokumen: String,
    val janjangRumus: Int = totaljanjang - abnormal
)
