package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class Server1TypeFlow(
    private val flow: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // One value per upstream snapshot, repeats included; each collect subscribes upstream
        // separately.
        flow.collect(Server1TypeMapper(collector, store))
    }
}
