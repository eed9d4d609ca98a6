package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result that does nothing, for effects with no NFC reader mode to stop.
 */
private class KehadiranNfcEmptyDispose(
) : DisposableEffectResult {
    override fun dispose() = Unit
}
