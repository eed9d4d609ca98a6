/*
 * Tears down the map screen's lifecycle wiring when its Compose effect leaves: it unhooks the
 * lifecycle observer, takes the rotation overlay off the map, then pauses and detaches the map
 * view.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class PetaTphLifecycleDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val disposableEffectScope: DisposableEffectScope,
    private val mapView: MapView,
    private val rotationObserver: PetaTphRotationObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Each map step runs in its own runCatching, so if one fails, the later ones still run.
        with(disposableEffectScope) { runCatching { mapView.overlays.remove(rotationObserver) } }
        with(disposableEffectScope) { runCatching { mapView.onPause() } }
        with(disposableEffectScope) { runCatching { mapView.onDetach() } }
    }
}
