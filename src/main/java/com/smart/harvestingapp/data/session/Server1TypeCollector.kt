/*
 * Maps each Preferences snapshot to the server-1 type string and forwards it downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class Server1TypeCollector(
    private val collector: FlowCollector<String>,
    private val store: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to "PROD", so downstream never receives null.
        collector.emit(value[store.keyServer1Type] ?: "PROD")
    }
}
