package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result with nothing to release on disposal.
 */
internal class CekDoketEmptyDisposableE : DisposableEffectResult {
    override fun dispose() {}
}
