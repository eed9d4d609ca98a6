/*
 * A dispose that does nothing, for effects without compass cleanup.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class CekDoketNoCompassDisposable : DisposableEffectResult {
    override fun dispose() {}
}
