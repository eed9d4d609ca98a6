/*
 * Pairs a navigation destination with the label and icon shown for its tab.
 */
package com.smart.harvestingapp.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(val screen: Screen, val label: String, val icon: ImageVector)
