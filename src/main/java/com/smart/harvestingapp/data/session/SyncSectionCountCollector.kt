/*
 * Maps every Preferences snapshot to the Int stored under the store's keySyncSectionCount key, and
 * passes null downstream when that key is unset.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncSectionCountCollector(private val downstream: FlowCollector<Int?>, private val store: SessionStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keySyncSectionCount])
    }
}
