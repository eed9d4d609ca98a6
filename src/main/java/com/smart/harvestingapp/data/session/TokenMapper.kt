/*
 * Reads keyToken from each Preferences snapshot and emits it downstream.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TokenMapper(
    private val collector: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while no token is stored, so collectors must handle that case.
        collector.emit(value[store.keyToken])
    }
}
