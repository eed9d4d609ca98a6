/*
 * Sensor dispose result whose dispose call does nothing at all.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

class PetaTphSensorNoop : DisposableEffectResult {
    override fun dispose() {}
}
