/*
 * Maps each Preferences snapshot emitted upstream to its gangcode entry and re-emits it
 * downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreGangcodeCollector(
    private val collector: FlowCollector<String?>,
    private val store: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the snapshot has no gangcode key.
        collector.emit(value[store.keyGangcode])
    }
}
