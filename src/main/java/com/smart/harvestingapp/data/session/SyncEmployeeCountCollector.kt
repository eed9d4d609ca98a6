/*
 * Forwards the Int stored under sessionStore.keySyncEmployeeCount in each preferences snapshot
 * downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncEmployeeCountCollector(
    private val collector: FlowCollector<Int?>,
    private val sessionStore: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent, and repeated equal values are passed on unfiltered.
        collector.emit(value[sessionStore.keySyncEmployeeCount])
    }
}
