/*
 * Handles each new location fix for the map screen: it stores the fix in shared Compose state and
 * posts a debug record. When auto-follow is on and no TPH is being edited, it re-centers the map,
 * limited by distance and time. The follow bookkeeping lives in the state objects passed in, not
 * in the listener.
 */
package com.smart.harvestingapp.ui.home

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class PetaTphLocationListener(
    private val mapView: MapView,
    private val lastLocation: MutableState<Location?>,
    private val autoFollowLocation: MutableState<Boolean>,
    private val userInteractedWithMap: MutableState<Boolean>,
    private val isEditingTph: MutableState<Boolean>,
    private val lastFollowLocation: MutableState<Location?>,
    private val lastFollowAtMs: MutableLongState
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        lastLocation.value = location

        // Debug logging sits inside runCatching, so a failure there never stops the follow and
        // redraw steps below.
        runCatching {
            val nowElapsedNs = SystemClock.elapsedRealtimeNanos()
            // Age of the fix in ms on the elapsed-realtime clock; it is -1 when the fix carries no
            // elapsed timestamp.
            val locAgeMs = if (location.elapsedRealtimeNanos > 0L) {
                (nowElapsedNs - location.elapsedRealtimeNanos) / 1_000_000L
            } else -1L
            dbgPost(
                "pre",
                "A",
                "PetaTphScreen:onLocationChanged",
                "[DEBUG] loc_update",
                """{"provider":"${location.provider}","ageMs":$locAgeMs,"lat":${location.latitude},"lon":${location.longitude},"autoFollow":${autoFollowLocation.value},"userInteracted":${userInteractedWithMap.value}}"""
            )
        }
        
        if (!isEditingTph.value && autoFollowLocation.value) {
            val nowMs = SystemClock.elapsedRealtime()
            val last = lastFollowLocation.value
            // Only re-center after moving at least 0.5 m and at most every 250 ms
            val moveOk = last == null || FloatArray(1).also {
                Location.distanceBetween(
                    last.latitude,
                    last.longitude,
                    location.latitude,
                    location.longitude,
                    it
                )
            }[0] >= 0.5f
            // Both times come from SystemClock.elapsedRealtime, so a fix arriving 200 ms after the
            // last re-center is skipped.
            val timeOk = (nowMs - lastFollowAtMs.longValue) >= 250L
            if (moveOk && timeOk) {
                lastFollowLocation.value = location
                lastFollowAtMs.longValue = nowMs
                mapView.controller.setCenter(GeoPoint(location.latitude, location.longitude))
            }
        }
        
        mapView.postInvalidate()
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
