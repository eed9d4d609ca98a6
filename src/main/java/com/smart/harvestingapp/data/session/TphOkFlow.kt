/*
 * Reads the flag stored under store.keySyncTphOk from each upstream Preferences snapshot as a
 * non-null Boolean.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TphOkFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key reads as false, so collectors never see null.
        upstream.collect { prefs ->
            collector.emit(prefs[store.keySyncTphOk] ?: false)
        }
    }
}
