/*
 * Reads the Long stored under store.keySyncUsersAt from each upstream Preferences snapshot, and
 * gives null while that key is unset.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsersAtFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Values pass through unfiltered, one for each snapshot.
        upstream.collect { prefs -> collector.emit(prefs[store.keySyncUsersAt]) }
    }
}
