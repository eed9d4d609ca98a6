package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore

suspend fun FormPengangkutanViewModel.deleteLocalItem(context: Context, item: PengangkutanDto) {
    val localItems = PengangkutanLocalStore.loadLocal(context).toMutableList()
    // Matches by stableKey, not equality, and removes only the first hit.
    val itemKey = PengangkutanLocalStore.stableKey(item)
    val indexToRemove =
        localItems.indexOfFirst { PengangkutanLocalStore.stableKey(it) == itemKey }

    // If the store has no match, localDuplicateItems is left unchanged too.
    if (indexToRemove == -1) return

    localItems.removeAt(indexToRemove)
    PengangkutanLocalStore.saveLocal(context, localItems)

    localDuplicateItems.remove(item)
}
