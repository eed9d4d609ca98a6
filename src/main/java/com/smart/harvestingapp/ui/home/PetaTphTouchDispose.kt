/*
 * Clears the map view's touch listener when the effect is disposed, ignoring any failure that
 * setOnTouchListener(null) throws.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.osmdroid.views.MapView

class PetaTphTouchDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        with(disposableEffectScope) { runCatching { mapView.setOnTouchListener(null) } }
    }
}
