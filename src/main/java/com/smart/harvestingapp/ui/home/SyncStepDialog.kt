/*
 * Publishes a title and message pair as the current sync step dialog.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState

internal suspend fun showSyncStep(syncStepDialog: MutableState<Pair<String, String>?>, title: String, msg: String) {
    syncStepDialog.value = title to msg
}
