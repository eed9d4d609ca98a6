/*
 * Pairs a title and subtitle with a list of CekPanenRow entries, and the list is empty unless one
 * is given.
 */
package com.smart.harvestingapp.ui.panen

data class CekPanenDialogData(
    val title: String,
    val subtitle: String,
    val rows: List<CekPanenRow> = emptyList()
)
