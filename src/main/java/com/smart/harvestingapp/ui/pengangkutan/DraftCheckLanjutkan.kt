/*
 * Gates a continue action on stored drafts. If any draft exists, it raises the warning dialog flag
 * instead of calling onLanjutkan.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun draftCheckLanjutkan(
    context: Context,
    onLanjutkan: () -> Unit,
    showDraftWarningDialog: MutableState<Boolean>
) {
    val drafts = PengangkutanDraftStore.loadDrafts(context)
    if (drafts.isNotEmpty()) {
        showDraftWarningDialog.value = true
    } else {
        onLanjutkan()
    }
}
