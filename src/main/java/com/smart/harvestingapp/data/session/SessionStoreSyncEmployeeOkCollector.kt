/*
 * Reads keySyncEmployeeOk from each Preferences value and forwards it downstream, treating a
 * missing key as false; a value that is not Preferences fails the cast.
 */
package com.smart.harvestingapp.data.session

class SessionStoreSyncEmployeeOkCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val prefs = value as androidx.datastore.preferences.core.Preferences

        collector.emit(prefs[store.keySyncEmployeeOk] ?: false)
    }
}
