/*
 * Reads keyServer2Active from every Preferences snapshot and forwards it as a non-null Boolean.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class Server2ActiveMapper(
    private val collector: FlowCollector<Boolean>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as active, so empty preferences emit true.
        collector.emit(value[store.keyServer2Active] ?: true)
    }
}
