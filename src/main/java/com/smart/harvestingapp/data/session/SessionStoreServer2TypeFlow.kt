/*
 * Exposes keyServer2Type as a String flow: collecting it collects upstream and hands each
 * Preferences value to SessionStoreServer2TypeCollector, so a missing key reads as "DEV".
 */
package com.smart.harvestingapp.data.session

class SessionStoreServer2TypeFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(SessionStoreServer2TypeCollector<Any?>(collector, store))
    }
}
