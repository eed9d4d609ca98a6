/*
 * Maps each Preferences snapshot to the server-2 type string and forwards it downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class Server2TypeCollector(
    private val collector: FlowCollector<String>,
    private val store: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to "DEV", which differs from server 1's "PROD" default.
        collector.emit(value[store.keyServer2Type] ?: "DEV")
    }
}
