package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result that does nothing, for effects with no network callback to release.
 */
private class KehadiranNetworkEmptyDispose(
) : DisposableEffectResult {
    override fun dispose() = Unit
}
