/*
 * Maps every Preferences snapshot to the Long stored under the store's keySyncSectionAt key, and
 * passes null downstream when that key is unset.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncSectionAtCollector(private val downstream: FlowCollector<Long?>, private val store: SessionStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keySyncSectionAt])
    }
}
