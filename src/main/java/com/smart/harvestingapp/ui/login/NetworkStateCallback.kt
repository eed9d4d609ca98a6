/*
 * Mirrors connectivity into a Compose MutableState<Boolean> by recomputing isOnline(cm) when a
 * network becomes available, is lost or changes capabilities.
 */
package com.smart.harvestingapp.ui.login

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

class NetworkStateCallback(
    private val state: MutableState<Boolean>,
    private val cm: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {
    /**
     * The network argument is ignored; each callback reads the overall state through cm.
     */
    override fun onAvailable(network: Network) { state.value = isOnline(cm) }
    override fun onLost(network: Network) { state.value = isOnline(cm) }
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        state.value = isOnline(cm)
    }
}
