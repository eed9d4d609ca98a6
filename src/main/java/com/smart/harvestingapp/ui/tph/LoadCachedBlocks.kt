/*
 * Reads the cached block polygons on the IO dispatcher and replaces the given Compose state with
 * that list.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCachedBlocks(context: Context, cachedBlocks: MutableState<List<BlockPolygon>>) {
    cachedBlocks.value = withContext(Dispatchers.IO) { loadBlocksFromCache(context) }
}
