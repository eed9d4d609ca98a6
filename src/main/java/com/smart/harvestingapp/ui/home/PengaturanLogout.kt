/*
 * Clears the stored session first, and only then calls the logout callback.
 */
package com.smart.harvestingapp.ui.home

import com.smart.harvestingapp.data.session.SessionStore

internal suspend fun clearSessionAndLogout(
    sessionStore: SessionStore,
    onLogout: () -> Unit
) {
    sessionStore.clear()
    onLogout()
}
