/*
 * Exposes the keyUsername value as a Flow: each collect subscribes to upstream anew and routes
 * every snapshot through a UsernameCollector, so changes to other keys re-emit the same name.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlow(private val upstream: Flow<Preferences>, private val store: SessionStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(UsernameCollector(collector, store))
    }
}
