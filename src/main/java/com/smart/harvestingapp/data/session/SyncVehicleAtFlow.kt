/*
 * Maps each preferences snapshot from upstream to its keySyncVehicleAt value, handing that work to
 * a new SyncVehicleAtCollector.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncVehicleAtFlow(
    private val upstream: Flow<Preferences>,
    private val sessionStore: SessionStore
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collect call starts a fresh upstream collection and suspends until upstream
        // completes or fails.
        upstream
            .collect(
                SyncVehicleAtCollector(collector, sessionStore)
            )
    }
}
