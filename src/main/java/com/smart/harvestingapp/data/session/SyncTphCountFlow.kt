/*
 * Maps each preferences snapshot from upstream to its keySyncTphCount value, handing that work to
 * a new SyncTphCountCollector.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncTphCountFlow(
    private val upstream: Flow<Preferences>,
    private val sessionStore: SessionStore
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Each collect call starts a fresh upstream collection and suspends until upstream
        // completes or fails.
        upstream
            .collect(
                SyncTphCountCollector(collector, sessionStore)
            )
    }
}
