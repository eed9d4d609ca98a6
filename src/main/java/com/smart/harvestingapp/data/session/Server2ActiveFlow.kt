/*
 * Turns the Preferences stream into a Boolean stream of keyServer2Active by routing each snapshot
 * through Server2ActiveMapper.
 */
package com.smart.harvestingapp.data.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class Server2ActiveFlow(
    private val flow: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until the upstream flow completes, and the mapper adds no buffering.
        flow.collect(Server2ActiveMapper(collector, store))
    }
}
