package com.smart.harvestingapp.ui.absensi

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class KehadiranNetworkCallbackDispose(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering an unknown callback throws; runCatching swallows that so disposal never
        // fails.
        scope.runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
