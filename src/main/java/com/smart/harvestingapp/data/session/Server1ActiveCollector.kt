/*
 * Maps each Preferences snapshot to the server-1 active flag and forwards it downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class Server1ActiveCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as active, so a fresh store emits true.
        collector.emit(value[store.keyServer1Active] ?: true)
    }
}
