/*
 * Exposes a Preferences flow as a String? flow by collecting upstream through PhotoCollector, so
 * every snapshot, including repeats of one photo value, reaches the collector.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhotoFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>, private val store: com.smart.harvestingapp.data.session.SessionStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(com.smart.harvestingapp.data.session.PhotoCollector(collector, store))
    }
}
