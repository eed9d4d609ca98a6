/*
 * Turns a flow of Preferences values into a Boolean flow: each collect wraps the collector in
 * SessionStoreServer1ActiveCollector, which reads keyServer1Active and emits true when it is
 * absent.
 */
package com.smart.harvestingapp.data.session

class SessionStoreServer1ActiveFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Any?>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(SessionStoreServer1ActiveCollector<Any?>(collector, store))
    }
}
