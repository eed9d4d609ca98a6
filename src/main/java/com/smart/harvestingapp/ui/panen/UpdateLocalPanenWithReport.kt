package com.smart.harvestingapp.ui.panen

import android.content.Context

suspend fun updateLocalPanenWithReport(reportRows: List<Map<String, Any?>>, context: Context) {
    // An empty report leaves the stored file untouched.
    if (reportRows.isEmpty()) return

    val packet = PanenLocalStore.readPanenUnlocked(context)

    val all = packet.toMutableList()
    // Reconcile from report rows alone, with no synced document, no touched documents and no
    // change notifications.
    val updated = PanenLocalStore.reconcileAndMergeInternal(
        context = context,
        all = all,
        syncedLocalDoc = "",
        syncedLocalId = null,
        remoteWas = null,
        extraMessage = null,
        touchedDocuments = emptyList(),
        mobileRemoteRows = reportRows,
        notifyChanges = false,
    )
    writePanenUnlockedBlock(updated, context)
}
