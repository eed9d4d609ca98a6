/*
 * Exposes keySyncUsersOk as a Boolean flow: each collect collects upstream through
 * SessionStoreSyncUsersOkCollector, so every Preferences change yields the stored flag, or false.
 */
package com.smart.harvestingapp.data.session

class SessionStoreSyncUsersOkFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(SessionStoreSyncUsersOkCollector<Any?>(collector, store))
    }
}
