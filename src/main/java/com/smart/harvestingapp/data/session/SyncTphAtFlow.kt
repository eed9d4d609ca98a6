/*
 * Maps each preferences snapshot from upstream to its keySyncTphAt value, handing that work to a
 * new SyncTphAtCollector.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncTphAtFlow(
    private val upstream: Flow<Preferences>,
    private val sessionStore: SessionStore
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collect call starts a fresh upstream collection and suspends until upstream
        // completes or fails.
        upstream
            .collect(
                SyncTphAtCollector(collector, sessionStore)
            )
    }
}
