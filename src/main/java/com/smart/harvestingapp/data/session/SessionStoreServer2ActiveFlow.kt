/*
 * Exposes the Preferences flow as a Boolean flow; each collect call starts its own upstream
 * collection and passes every value through a new SessionStoreServer2ActiveCollector bound to this
 * store.
 */
package com.smart.harvestingapp.data.session

class SessionStoreServer2ActiveFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(SessionStoreServer2ActiveCollector<Any?>(collector, store))
    }
}
