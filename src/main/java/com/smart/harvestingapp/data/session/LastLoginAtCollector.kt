/*
 * Turns each upstream Preferences snapshot into the Long stored under the store's last-login key,
 * emitting null when that key is unset.
 */
package com.smart.harvestingapp.data.session

import kotlinx.coroutines.flow.FlowCollector

class LastLoginAtCollector<T>(private val collector: FlowCollector<Long?>, private val store: com.smart.harvestingapp.data.session.SessionStore) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a Preferences instance makes this cast throw ClassCastException.
        collector.emit((value as androidx.datastore.preferences.core.Preferences)[store.keyLastLoginAt])
    }
}
