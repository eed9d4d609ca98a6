/*
 * Turns each Preferences snapshot into the keyIdkaryawan string and passes it to the wrapped
 * collector.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class IdKaryawanMapper(
    private val collector: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is unset; no default value is applied.
        collector.emit(value[store.keyIdkaryawan])
    }
}
