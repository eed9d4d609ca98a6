/*
 * Tears down the location display when its effect is disposed: it stops location updates to the
 * listener and turns off follow and my-location on the osmdroid overlay. It then removes the
 * radius, blue-dot and my-location overlays from the map.
 */
package com.smart.harvestingapp.ui.home

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

internal class PetaTphOverlayDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val mapView: MapView,
    private val radiusOverlay: RadiusOverlay,
    private val blueDotOverlay: BlueDotOverlay,
    private val myLocation: MyLocationNewOverlay,
    private val lm: LocationManager,
    private val locationListener: PetaTphLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // Updates stop first, so the listener gets no further fixes while its overlays are
        // removed; each of these three calls ignores its own failure.
        with(disposableEffectScope) { runCatching { lm.removeUpdates(locationListener) } }
        with(disposableEffectScope) { runCatching { myLocation.disableFollowLocation() } }
        with(disposableEffectScope) { runCatching { myLocation.disableMyLocation() } }
        mapView.overlays.remove(radiusOverlay)
        mapView.overlays.remove(blueDotOverlay)
        mapView.overlays.remove(myLocation)
    }
}
