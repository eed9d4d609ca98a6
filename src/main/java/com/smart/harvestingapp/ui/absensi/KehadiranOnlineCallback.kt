package com.smart.harvestingapp.ui.absensi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * All three events make the same updateOnline call, and the network and capabilities passed in are
 * not used.
 */
private class KehadiranOnlineCallback(
    private val cm: ConnectivityManager,
    private val scope: DisposableEffectScope,
    private val isOnline: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        updateOnline(cm, scope, isOnline)
    }

    override fun onLost(network: Network) {
        updateOnline(cm, scope, isOnline)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        updateOnline(cm, scope, isOnline)
    }
}
