package com.smart.harvestingapp.ui.panen

import android.content.Context

suspend fun updateLocalPanenImagePath(
    nodokumen: String,
    context: Context,
    path: String,
) {
    val target = PanenLocalStore.normalizeDoc(nodokumen)
    if (target.isBlank()) return
    val packet = PanenLocalStore.readPanenUnlocked(context)

    val all = packet.toMutableList()
    // Only the first record whose normalized document number matches gets the new path; nothing is
    // written when none matches.
    val i = all.indexOfFirst { PanenLocalStore.normalizeDoc(it.nodokumen) == target }
    if (i != -1) {
        all[i] = all[i].copy(imgPanen = path)
        writePanenUnlockedBlock(
            all,
            context,
        )
    }
}
