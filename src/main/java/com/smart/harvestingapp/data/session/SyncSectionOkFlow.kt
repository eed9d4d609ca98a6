/*
 * Exposes the keySyncSectionOk flag as a non-null Flow: each collect subscribes to upstream anew
 * and routes every snapshot through a SyncSectionOkCollector, so changes to other keys re-emit the
 * same flag.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncSectionOkFlow(private val upstream: Flow<Preferences>, private val store: SessionStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SyncSectionOkCollector(collector, store))
    }
}
