/*
 * Maps each Preferences snapshot to the server 1 type string for a downstream collector.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class Server1TypeMapper(
    private val collector: FlowCollector<String>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset keyServer1Type falls back to "PROD", so the collector never receives null.
        collector.emit(value[store.keyServer1Type] ?: "PROD")
    }
}
