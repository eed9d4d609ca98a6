/*
 * Touch dispose result whose dispose call leaves everything unchanged.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

class PetaTphTouchNoop : DisposableEffectResult {
    override fun dispose() {}
}
