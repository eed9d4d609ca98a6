/*
 * Turns each upstream Preferences snapshot into the Int stored under the store's sync-field-count
 * key, emitting null when the key is unset.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.FlowCollector

class SyncFieldCountCollector<T>(private val collector: FlowCollector<Int?>, private val store: com.smart.harvestingapp.data.session.SessionStore) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as androidx.datastore.preferences.core.Preferences)[store.keySyncFieldCount])
    }
}
