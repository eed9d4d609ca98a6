/*
 * Provides the stored keyToken as a nullable string stream by wrapping each collector in
 * TokenMapper.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TokenFlow(private val flow: Flow<Preferences>, private val store: SessionStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collection collects the upstream flow separately.
        flow.collect(TokenMapper(collector, store))
    }
}
