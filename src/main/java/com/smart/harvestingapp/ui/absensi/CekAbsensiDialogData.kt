/*
 * Holds a dialog's title, subtitle and rows; rows default to empty.
 */
package com.smart.harvestingapp.ui.absensi

internal data class CekAbsensiDialogData(
    val title: String,
    val subtitle: String,
    val rows: List<CekAbsensiRow> = emptyList()
)
