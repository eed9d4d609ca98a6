package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.buildKemandoranForApi
import com.smart.harvestingapp.util.isUploadSyncExcludedLevel
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

suspend fun PanenLocalStore.syncPendingLocalPanen(
    session: SessionStore,
    context: Context,
    api: ApiService,
) {
    android.util.Log.d("PanenSync", "syncPendingLocalPanen: Triggered")
    // The lock is held from read through write so that two triggers cannot upload the same pending
    // rows or overwrite each other's results. That is why the Unlocked read and write are used
    // inside it.
    PanenLocalStore.mutex.withLock {
        val levelRaw = session.levelFlow.first()
        val levelUp = levelRaw?.trim()?.uppercase(Locale.ROOT)
        android.util.Log.d("PanenSync", "syncPendingLocalPanen: level=$levelUp")
        if (levelRaw.isUploadSyncExcludedLevel()) {
            android.util.Log.d("PanenSync", "syncPendingLocalPanen: Returning early due to level restriction ($levelUp)")
            return@syncPendingLocalPanen
        }
        val gangcode = session.gangcodeFlow.first()
        // A blank builder result falls back to the trimmed gangcode, or to an empty string when
        // there is no gangcode.
        val kemandoran = buildKemandoranForApi(levelRaw, gangcode).ifBlank { gangcode?.trim().orEmpty() }
        val fcba = session.fcbaFlow.first()?.trim().orEmpty()
        val afdeling = session.afdelingFlow.first()?.trim().orEmpty()
        val idkaryawan = session.idkaryawanFlow.first()?.trim().orEmpty()

        android.util.Log.d(
            "PanenSync",
            "syncPendingLocalPanen: session properties -> gangcode=$gangcode, fcba=$fcba, afdeling=$afdeling, idkaryawan=$idkaryawan",
        )

        val rows = PanenLocalStore.readPanenUnlocked(context).toMutableList()
        // Indices, not rows, are passed so that workers replace entries in place in the same list
        // that gets written back.
        val pendingIdx = rows.indices.filter { PanenLocalStore.isLocalPanenPending(rows[it]) }
        android.util.Log.d("PanenSync", "syncPendingLocalPanen: Found ${pendingIdx.size} pending items")
        if (pendingIdx.isEmpty()) {
            android.util.Log.d("PanenSync", "syncPendingLocalPanen: No pending items to upload")
            return@syncPendingLocalPanen
        }

        // Set by the upload workers when any row was updated
        val changed = Ref.BooleanRef()
        val semaphore = Semaphore(4)
        // The scope waits for every worker before the write below. A failing worker cancels the
        // others and rethrows, so nothing is written.
        coroutineScope {
            rows.syncPendingItems(
                pendingIdx = pendingIdx,
                semaphore = semaphore,
                idkaryawan = idkaryawan,
                afdeling = afdeling,
                fcba = fcba,
                kemandoran = kemandoran,
                context = context,
                changedFlag = changed,
                api = api
            )
        }
        
        // The stored list is rewritten only when a worker reported an update.
        if (changed.element) {
            android.util.Log.d("PanenSync", "syncPendingLocalPanen: Writing updated list to database")
            PanenLocalStore.writePanenUnlocked(context, rows)
        } else {
            android.util.Log.d("PanenSync", "syncPendingLocalPanen: No changes written to database")
        }
    }
}
