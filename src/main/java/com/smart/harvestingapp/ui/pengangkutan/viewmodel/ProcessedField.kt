/*
 * Immutable holder of a field's text attributes plus its numeric bjr.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

class ProcessedField(
    val block: String,
    val fcba: String,
    val afdRaw: String,
    val afd: String,
    val py: String,
    val bjr: Double
)
