/*
 * Turns each upstream Preferences snapshot into a non-null Boolean read from the store's
 * sync-field-ok key, so collectors never receive null.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.FlowCollector

class SyncFieldOkCollector<T>(private val collector: FlowCollector<Boolean>, private val store: com.smart.harvestingapp.data.session.SessionStore) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An unset flag is reported as false
        collector.emit((value as androidx.datastore.preferences.core.Preferences)[store.keySyncFieldOk] ?: false)
    }
}
