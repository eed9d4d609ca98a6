/*
 * Keeps two composable lambdas as object fields, so each is built once and reused rather than
 * rebuilt on every use.
 */
package com.smart.harvestingapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.smart.harvestingapp.ui.panen.NfcRScreen

object ComposableSingletonsMainTabs {

    // Konten tujuan navigasi layar NFC
    val nfcRDestination: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
        { NfcRScreen() }

    // Membungkus konten default utama
    val mainTabsDefaultSample: @Composable () -> Unit =
        { MainTabsDefaultContent("Andi Wijaya", "KRP", "Kebun Raya", "AFD A", "G001", {}, null, null) }
}
