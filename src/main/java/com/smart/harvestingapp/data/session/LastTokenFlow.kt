/*
 * Exposes the last token as a Flow: each collect subscribes to upstream anew and wraps the
 * caller's collector in LastTokenCollector, so every snapshot yields one value.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastTokenFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastTokenCollector(collector, store))
    }
}
