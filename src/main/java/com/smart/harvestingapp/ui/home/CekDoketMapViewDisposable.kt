/*
 * Tears down map resources when the hosting effect leaves composition. The lifecycle observer is
 * removed first, so it gets no further events. The rotation overlay is then removed and the map is
 * paused and detached. Each call is wrapped on its own, so one failure does not skip the others.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

internal class CekDoketMapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val disposableEffectScope: DisposableEffectScope,
    private val mapView: MapView,
    private val rotationObserver: CekDoketRotationObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Teardown is best-effort; exceptions are swallowed.
        with(disposableEffectScope) {
            runCatching { mapView.overlays.remove(rotationObserver) }
            runCatching { mapView.onPause() }
            runCatching { mapView.onDetach() }
        }
    }
}
