/*
 * Maps each upstream value, which must be Preferences or the cast throws, to the stored
 * keyServer2Type string and emits "DEV" when that key is absent.
 */
package com.smart.harvestingapp.data.session

class SessionStoreServer2TypeCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val prefs = value as androidx.datastore.preferences.core.Preferences

        collector.emit(prefs[store.keyServer2Type] ?: "DEV")
    }
}
