/*
 * Loads the locally stored pengangkutan rows on the IO dispatcher and keeps only those matching
 * the given date, fcba, afdeling and kodeKerani scope.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import com.smart.harvestingapp.data.network.PengangkutanDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadLocalForScope(
    dateStr: String,
    context: Context,
    fcba: String,
    afdeling: String,
    kodeKerani: String,
): List<PengangkutanDto> = withContext(Dispatchers.IO) {
    val dateKey = dateStr.trim()
    // A blank date returns an empty list without reading the store.
    if (dateKey.isBlank()) return@withContext emptyList()
    PengangkutanLocalStore
        .loadLocal(context)
        .filter {
            PengangkutanLocalStore.matchesScopeRow(it, dateKey, fcba, afdeling, kodeKerani)
        }
}
