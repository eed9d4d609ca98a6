/*
 * A disposable effect result whose dispose does nothing, for marker effects.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

class PetaTphMarkerNoop : DisposableEffectResult {
    override fun dispose() {}
}
