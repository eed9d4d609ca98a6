package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposing does nothing, because no sensor listener is registered.
 */
class PetaTphSensorNoop1 : DisposableEffectResult {
    override fun dispose() {}
}
