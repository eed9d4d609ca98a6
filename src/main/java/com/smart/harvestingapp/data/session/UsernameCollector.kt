/*
 * Maps every Preferences snapshot to the String stored under the store's keyUsername key, and
 * passes null downstream when that key is unset.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsernameCollector(private val downstream: FlowCollector<String?>, private val store: SessionStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keyUsername])
    }
}
