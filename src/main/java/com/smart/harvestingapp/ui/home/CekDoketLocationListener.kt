/*
 * Feeds Android location fixes into the cek doket map. Each fix is stored in shared state,
 * recentres the osmdroid map when auto-follow is on, and triggers a redraw.
 */
package com.smart.harvestingapp.ui.home

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class CekDoketLocationListener(
    private val mapView: MapView,
    private val lastLocation: MutableState<Location?>,
    private val autoFollowLocation: MutableState<Boolean>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        cekDoketScreenContentSetLastLocation(lastLocation, location)
        // When auto-follow is off, the map keeps its current centre and only the stored location
        // changes.
        if (cekDoketScreenContentIsAutoFollow(autoFollowLocation)) {
            mapView.controller.setCenter(GeoPoint(location.latitude, location.longitude))
        }
        // A redraw is requested on every fix, whether or not the map moved. postInvalidate can
        // also be called off the UI thread.
        mapView.postInvalidate()
    }
    /**
     * Provider and status callbacks have empty bodies, so only location fixes have any effect.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
