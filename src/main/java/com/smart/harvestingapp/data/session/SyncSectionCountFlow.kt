/*
 * Exposes the keySyncSectionCount value as a Flow: each collect subscribes to upstream anew and
 * routes every snapshot through a SyncSectionCountCollector, so changes to other keys re-emit the
 * same value.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncSectionCountFlow(private val upstream: Flow<Preferences>, private val store: SessionStore) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(SyncSectionCountCollector(collector, store))
    }
}
