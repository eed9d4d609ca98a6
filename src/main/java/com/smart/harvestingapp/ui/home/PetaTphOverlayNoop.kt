/*
 * Overlay dispose result with an empty dispose, so disposing changes nothing.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

class PetaTphOverlayNoop : DisposableEffectResult {
    override fun dispose() {}
}
