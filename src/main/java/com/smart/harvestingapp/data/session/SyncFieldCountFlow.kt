/*
 * Exposes a Preferences flow as an Int? flow: each collection subscribes upstream through
 * SyncFieldCountCollector, forwarding every snapshot even when the count is unchanged.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncFieldCountFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>, private val store: com.smart.harvestingapp.data.session.SessionStore) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(com.smart.harvestingapp.data.session.SyncFieldCountCollector(collector, store))
    }
}
