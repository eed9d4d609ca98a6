/*
 * Forwards the Long stored under sessionStore.keySyncVehicleAt in each preferences snapshot
 * downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncVehicleAtCollector(
    private val collector: FlowCollector<Long?>,
    private val sessionStore: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent, and repeated equal values are passed on unfiltered.
        collector.emit(value[sessionStore.keySyncVehicleAt])
    }
}
