/*
 * Turns each upstream Preferences snapshot into the String stored under the store's photo key, or
 * null when unset.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.FlowCollector

class PhotoCollector<T>(private val collector: FlowCollector<String?>, private val store: com.smart.harvestingapp.data.session.SessionStore) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as androidx.datastore.preferences.core.Preferences)[store.keyPhoto])
    }
}
