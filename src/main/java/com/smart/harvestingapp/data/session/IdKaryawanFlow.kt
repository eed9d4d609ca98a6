/*
 * Exposes the stored keyIdkaryawan value as a Flow<String?> by passing each Preferences snapshot
 * through IdKaryawanMapper.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IdKaryawanFlow(private val flow: Flow<Preferences>, private val store: SessionStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call wraps the caller's collector in a fresh mapper, and each call collects
        // the upstream flow on its own.
        flow.collect(IdKaryawanMapper(collector, store))
    }
}
