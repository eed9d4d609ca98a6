/*
 * Removes the map view's touch listener when the effect is disposed. Any exception raised while
 * clearing it is caught and ignored.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.osmdroid.views.MapView

internal class CekDoketMapTouchDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        with(disposableEffectScope) {
            runCatching { mapView.setOnTouchListener(null) }
        }
    }
}
