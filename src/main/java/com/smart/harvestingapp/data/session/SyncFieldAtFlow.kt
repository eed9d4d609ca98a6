/*
 * Exposes a Preferences flow as a Long? flow: each collection subscribes upstream through
 * SyncFieldAtCollector, forwarding every snapshot even when the value is unchanged.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncFieldAtFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>, private val store: com.smart.harvestingapp.data.session.SessionStore) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(com.smart.harvestingapp.data.session.SyncFieldAtCollector(collector, store))
    }
}
