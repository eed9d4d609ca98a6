/*
 * Stops location updates for a listener when a Compose disposable effect ends.
 */
package com.smart.harvestingapp.ui.tph

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LocationUpdatesDisposable(
    private val scope: DisposableEffectScope,
    private val manager: LocationManager,
    private val listener: TphLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        scope.run {
            // runCatching swallows any exception thrown by removeUpdates, so disposal never fails
            // even if the listener can no longer be removed.
            runCatching { manager.removeUpdates(listener) }
        }
    }
}
