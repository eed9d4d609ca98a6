package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Quantity field handler of a pool row: keeps digits only and caps the value at maxVal.
 */
class QuantityEditChange(
    private val maxVal: Int,
    private val editedQuantities: SnapshotStateMap<String, String>,
    private val doc: String
) : (String) -> Unit {
    override fun invoke(value: String) {
        val digits = value.filter { it.isDigit() }
        val n = digits.toIntOrNull()
        editedQuantities[doc] = if (n != null && n > maxVal) maxVal.toString() else digits
    }
}
