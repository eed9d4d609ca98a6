/*
 * Maps every Preferences snapshot to the Boolean under the store's keySyncSectionOk key, emitting
 * false when the key is unset, so downstream never receives null.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncSectionOkCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SessionStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keySyncSectionOk] ?: false)
    }
}
