/*
 * Unregisters the given listener from all its sensors on disposal, which stops further map
 * rotation updates.
 */
package com.smart.harvestingapp.ui.home

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class PetaTphSensorDispose(
    private val sensorManager: SensorManager,
    private val listener: PetaTphSensorListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
