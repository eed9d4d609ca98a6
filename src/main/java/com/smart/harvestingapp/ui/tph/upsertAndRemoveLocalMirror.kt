package com.smart.harvestingapp.ui.tph

import android.content.Context

import com.smart.harvestingapp.data.network.TphDto

/**
 * The upsert's outcome is ignored; the returned Result comes only from removing the mirror.
 */
private suspend fun upsertAndRemoveLocalMirror(
    context: Context,
    dto: TphDto,
    serverId: Long
): Result<Unit> {
    TphLocalStore.upsertCachedRemoteTph(context, dto)
    return TphLocalStore.removeLocalMirror(context, serverId)
}
