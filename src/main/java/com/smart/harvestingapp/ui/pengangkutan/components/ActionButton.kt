/*
 * Bundles button text, a vector icon and the click callback run when pressed.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.ui.graphics.vector.ImageVector

data class ActionButton(
    val text: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
