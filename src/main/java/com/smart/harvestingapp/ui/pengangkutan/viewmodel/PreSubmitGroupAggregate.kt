/*
 * Data class whose value equality covers blok, tahunTanam, janjang, bjr, estKg and brondolan.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

data class PreSubmitGroupAggregate(
    val blok: String,
    val tahunTanam: String,
    val janjang: Int,
    val bjr: Double,
    val estKg: String,
    val brondolan: Int
)
