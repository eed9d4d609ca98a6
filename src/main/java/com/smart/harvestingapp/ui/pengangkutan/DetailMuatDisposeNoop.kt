package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result that does nothing.
 */
private class DetailMuatDisposeNoop : DisposableEffectResult {
    /**
     * Nothing is held by this result, so disposing releases nothing.
     */
    override fun dispose() { /* no-op */ }
}
