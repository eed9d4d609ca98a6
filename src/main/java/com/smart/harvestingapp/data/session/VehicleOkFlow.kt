/*
 * Reads the flag stored under store.keySyncVehicleOk from each upstream Preferences snapshot as a
 * non-null Boolean.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VehicleOkFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key maps to false, so a snapshot without this key yields false rather than
        // null.
        upstream.collect { prefs ->
            collector.emit(prefs[store.keySyncVehicleOk] ?: false)
        }
    }
}
