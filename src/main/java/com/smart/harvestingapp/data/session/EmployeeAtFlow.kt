/*
 * Reads the Long stored under store.keySyncEmployeeAt from each upstream Preferences snapshot, and
 * gives null while that key is unset.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmployeeAtFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Emits once per snapshot, even when this value has not changed.
        upstream.collect { prefs -> collector.emit(prefs[store.keySyncEmployeeAt]) }
    }
}
