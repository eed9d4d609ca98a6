/*
 * Exposes the server-2 type as a Flow: each collect subscribes to upstream anew through
 * Server2TypeCollector, emitting one non-null string per snapshot.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Server2TypeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(Server2TypeCollector(collector, store))
    }
}
