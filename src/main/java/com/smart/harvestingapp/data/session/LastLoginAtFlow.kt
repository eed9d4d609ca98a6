/*
 * Exposes a Preferences flow as a Long? flow: each collection subscribes upstream through
 * LastLoginAtCollector, forwarding every snapshot even when the timestamp is unchanged.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastLoginAtFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>, private val store: com.smart.harvestingapp.data.session.SessionStore) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(com.smart.harvestingapp.data.session.LastLoginAtCollector(collector, store))
    }
}
