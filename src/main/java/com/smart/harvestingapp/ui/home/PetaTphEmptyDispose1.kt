package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposing does nothing, because there is nothing to release.
 */
class PetaTphEmptyDispose1 : DisposableEffectResult {
    override fun dispose() {}
}
