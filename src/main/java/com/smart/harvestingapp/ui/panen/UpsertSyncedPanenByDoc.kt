package com.smart.harvestingapp.ui.panen

import android.content.Context

import com.smart.harvestingapp.data.network.HarvestingDto

suspend fun upsertSyncedPanenByDoc(
    localDoc: String,
    context: Context,
    remote: HarvestingDto,
) {
    val target = PanenLocalStore.normalizeDoc(localDoc)
    if (target.isBlank()) return
    val packet = PanenLocalStore.readPanenUnlocked(context)

    val all = packet.toMutableList()
    val idx = all.indexOfFirst { PanenLocalStore.normalizeDoc(it.nodokumen) == target }
    // With no local record for this document, the remote record is enriched and appended.
    if (idx == -1) {
        val added = PanenLocalStore.enrichHarvestingName(context, remote)
        all.add(added)
        writePanenUnlockedBlock(
            all,
            context,
        )
        return
    }
    // An existing record is merged with the remote one first, and names are enriched on the merged
    // result.
    val merged = PanenLocalStore.mergeUploadedPanen(all[idx], remote)
    all[idx] = PanenLocalStore.enrichHarvestingName(context, merged)
    writePanenUnlockedBlock(
        all,
        context,
    )
}
