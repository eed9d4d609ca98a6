/*
 * Maps each Preferences snapshot to the value under the store's last-token key and forwards it
 * downstream, emitting null when the key is unset.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastTokenCollector(
    private val collector: FlowCollector<String?>,
    private val store: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.keyLastToken])
    }
}
