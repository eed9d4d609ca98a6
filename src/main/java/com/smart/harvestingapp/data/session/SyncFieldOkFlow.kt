/*
 * Exposes a Preferences flow as a Boolean flow through SyncFieldOkCollector; unlike the sibling
 * flows here, its element type is non-null.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncFieldOkFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>, private val store: com.smart.harvestingapp.data.session.SessionStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(com.smart.harvestingapp.data.session.SyncFieldOkCollector(collector, store))
    }
}
