/*
 * Pairs a label with the Compose background and text colors used to draw it.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.ui.graphics.Color

data class TableItem(
    val label: String,
    val bgColor: Color,
    val textColor: Color
)
