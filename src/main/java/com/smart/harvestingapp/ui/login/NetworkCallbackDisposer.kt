/*
 * Serves as the DisposableEffect cleanup result, unregistering a NetworkStateCallback from its
 * ConnectivityManager when the effect leaves composition or restarts. The Result is discarded so
 * that dispose returns Unit.
 */
package com.smart.harvestingapp.ui.login

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposer(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: NetworkStateCallback
) : DisposableEffectResult {
    // Failures while unregistering (e.g. callback already unregistered) are ignored
    override fun dispose() = runCatching { manager.unregisterNetworkCallback(callback) }.let { }
}
