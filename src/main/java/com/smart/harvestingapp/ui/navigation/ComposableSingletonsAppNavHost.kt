/*
 * Holds one shared composable lambda that draws nothing.
 */
package com.smart.harvestingapp.ui.navigation

import androidx.compose.runtime.Composable

object ComposableSingletonsAppNavHost {

    // Konten kosong
    val emptyContent: @Composable () -> Unit = {}
}
