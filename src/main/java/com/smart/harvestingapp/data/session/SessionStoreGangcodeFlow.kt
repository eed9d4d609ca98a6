/*
 * Wraps a Preferences flow as a Flow of the gangcode, with SessionStoreGangcodeCollector doing the
 * per-snapshot mapping.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SessionStoreGangcodeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(SessionStoreGangcodeCollector(collector, store))
    }
}
