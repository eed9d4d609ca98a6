package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result with no cleanup work on disposal.
 */
internal class CekDoketEmptyDisposableC : DisposableEffectResult {
    override fun dispose() {}
}
