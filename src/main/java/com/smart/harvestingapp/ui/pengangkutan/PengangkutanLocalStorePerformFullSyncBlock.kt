/*
 * Refreshes the local pengangkutan store for one date and scope from the server, then returns the
 * local records for that scope. It calls syncPendingLocal first, picks query filters from the
 * session level, fetches the remote list and merges it into the stored records under
 * PengangkutanLocalStore.mutex. The request, the merge and the final read all use the same date
 * and filters.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.util.normalizeSyncLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.performFullSyncBlock(
    context: Context,
    session: SessionStore,
    api: ApiService,
    fcba: String,
    afdeling: String,
    kodeKerani: String,
    dateStr: String
): List<PengangkutanDto> {
    PengangkutanLocalStore.syncPendingLocal(context, session, api)

    // A missing level becomes an empty string, which matches none of the roles below, so the
    // kerani filter still applies.
    val level = session.levelFlow.first()?.trim() ?: ""
    val normalizedLevel = normalizeSyncLevel(level)
    // These roles sync the whole scope, not only their own kerani's records
    val isAstLikeOrKrtLike = normalizedLevel.equals("AST", ignoreCase = true) ||
        normalizedLevel.equals("MD1", ignoreCase = true) ||
        normalizedLevel.equals("MGR", ignoreCase = true) ||
        normalizedLevel.equals("KSI", ignoreCase = true) ||
        normalizedLevel.equals("ADM", ignoreCase = true) ||
        normalizedLevel.equals("KRT", ignoreCase = true) ||
        normalizedLevel.equals("MDP", ignoreCase = true)
    val fcbaFilter = PengangkutanLocalStore.normalizeOptionalAll(fcba)
    val afdelingFilter = PengangkutanLocalStore.normalizeOptionalAll(afdeling)
    // For scope-wide roles the kerani code is blanked, so it is left out of the request, the merge
    // and the final read.
    val effectiveKodeKerani = if (!isAstLikeOrKrtLike) kodeKerani.trim() else ""

    val params = mutableMapOf("tanggal" to dateStr)
    if (fcbaFilter.isNotBlank()) params["fcba"] = fcbaFilter
    if (afdelingFilter.isNotBlank()) params["afdeling"] = afdelingFilter
    if (effectiveKodeKerani.isNotBlank()) params["kode_karyawan_kerani"] = effectiveKodeKerani

    val result = runCatching { api.getPengangkutans(params) }
    val res = result.getOrNull()
    val remoteList = when {
        res != null && res.isSuccessful -> res.body()?.data ?: emptyList()
        // A 404 counts as no remote data. Any other failure throws instead: for example, a network
        // exception gives "API error: -1" plus that exception's message.
        res != null && res.code() == 404 -> emptyList()
        else -> throw IllegalStateException(
            "API error: ${(res?.code() ?: -1)} ${result.exceptionOrNull()?.message ?: res?.message() ?: "Koneksi gagal"}"
        )
    }
    // When records share a stableKey, only the first one is kept.
    val remoteDeduped = remoteList.distinctBy { PengangkutanLocalStore.stableKey(it) }

    // Read, reconcile and write happen inside one lock, so the list written back is the one just
    // read.
    PengangkutanLocalStore.mutex.withLock {
        val mergedLocal = PengangkutanLocalStore.reconcileInternal(
            context,
            PengangkutanLocalStore.readUnlocked(context).toMutableList(),
            dateStr,
            fcbaFilter,
            afdelingFilter,
            effectiveKodeKerani,
            remoteDeduped
        )
        PengangkutanLocalStore.writeUnlocked(context, mergedLocal)
    }

    return PengangkutanLocalStore.loadLocalForScope(
        context,
        dateStr,
        fcbaFilter,
        afdelingFilter,
        effectiveKodeKerani
    )
}
