/*
 * Pushes device location fixes into Compose state: each fix overwrites the shared latitude and
 * longitude holders and ends the loading state. Provider enable, disable and status callbacks do
 * nothing.
 */
package com.smart.harvestingapp.ui.tph

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

class TphLocationListener(
    private val currentLatitude: MutableDoubleState,
    private val currentLongitude: MutableDoubleState,
    private val isLocationLoading: MutableState<Boolean>
) : LocationListener {
    /**
     * The annotation mirrors the platform's deprecation of this callback.
     */
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    override fun onLocationChanged(loc: Location) {
        currentLatitude.doubleValue = loc.latitude
        currentLongitude.doubleValue = loc.longitude
        // This is cleared on every fix, not just the first one.
        isLocationLoading.value = false
    }
}
