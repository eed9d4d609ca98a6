package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class Server1ActiveMapper(
    private val collector: FlowCollector<Boolean>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset means active: default is true, matching Server2ActiveMapper's fallback for
        // keyServer2Active.
        collector.emit(value[store.keyServer1Active] ?: true)
    }
}
