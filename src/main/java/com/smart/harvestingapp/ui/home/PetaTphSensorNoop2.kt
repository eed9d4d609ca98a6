package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposing does nothing, because no sensor listener is registered.
 */
class PetaTphSensorNoop2 : DisposableEffectResult {
    override fun dispose() {}
}
