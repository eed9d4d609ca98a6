package com.smart.harvestingapp.ui.panen

import android.content.Context

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Sinkronkan setiap indeks pending secara paralel (dibatasi semaphore), lalu tunggu semuanya selesai. */
internal suspend fun CoroutineScope.syncPendingPanenBlock(
    pendingIndices: List<Int>,
    semaphore: Semaphore,
    all: List<HarvestingDto>,
    idkaryawanSession: String,
    afdelingSession: String,
    fcbaSession: String,
    kemandoran: String,
    context: Context,
    changed: Ref.BooleanRef,
    api: ApiService,
) {
    // One child coroutine per index runs in the caller's scope. awaitAll rethrows the first
    // failure, and an empty list returns at once.
    pendingIndices
        .map { i ->
            async {
                // Every item shares the same semaphore and changed flag, so the limit and the
                // change result span all indices.
                syncBockItemPanen(
                    semaphore = semaphore,
                    all = all,
                    i = i,
                    idkaryawanSession = idkaryawanSession,
                    afdelingSession = afdelingSession,
                    fcbaSession = fcbaSession,
                    kemandoran = kemandoran,
                    context = context,
                    changed = changed,
                    api = api,
                )
            }
        }.awaitAll()
}
