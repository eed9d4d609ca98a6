/*
 * Exposes the keySyncSectionAt value as a Flow: each collect subscribes to upstream anew and
 * routes every snapshot through a SyncSectionAtCollector, so changes to other keys re-emit the
 * same value.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncSectionAtFlow(private val upstream: Flow<Preferences>, private val store: SessionStore) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(SyncSectionAtCollector(collector, store))
    }
}
