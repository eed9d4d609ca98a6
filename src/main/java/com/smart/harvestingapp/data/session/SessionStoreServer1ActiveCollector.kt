package com.smart.harvestingapp.data.session

class SessionStoreServer1ActiveCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val prefs = value as androidx.datastore.preferences.core.Preferences

        // With no stored keyServer1Active value, this emits true, so the default is active.
        collector.emit(prefs[store.keyServer1Active] ?: true)
    }
}
