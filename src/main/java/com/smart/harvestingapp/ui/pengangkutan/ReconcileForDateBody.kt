/*
 * Merges a remote list into the whole stored list for one date, fcba, afdeling and kodeKerani
 * scope, saves the full merged list, then returns only the rows in that scope.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import com.smart.harvestingapp.data.network.PengangkutanDto

internal suspend fun reconcileForDateBody(
        context: Context,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kodeKerani: String,
        remoteList: List<PengangkutanDto>
    ): List<PengangkutanDto> {
        val base = PengangkutanLocalStore.readUnlocked(context).toMutableList()
        val merged = PengangkutanLocalStore.reconcileInternal(
            context,
            base,
            dateStr,
            fcba,
            afdeling,
            kodeKerani,
            remoteList
        )
        PengangkutanLocalStore.writeUnlocked(context, merged)
        // dateStr is trimmed only for this filter; reconcileInternal receives it untrimmed.
        return merged.filter {
            PengangkutanLocalStore.matchesScopeRow(it, dateStr.trim(), fcba, afdeling, kodeKerani)
        }
    }
