/*
 * Exposes the server-1 active flag as a Flow: each collect subscribes to upstream anew through
 * Server1ActiveCollector, emitting one Boolean per snapshot.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Server1ActiveFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Server1ActiveCollector(collector, store))
    }
}
