/*
 * Gives the Long stored under store.keyUserId for each upstream Preferences snapshot, or null when
 * no value is stored.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collector subscribes to upstream anew.
        upstream.collect { prefs -> collector.emit(prefs[store.keyUserId]) }
    }
}
