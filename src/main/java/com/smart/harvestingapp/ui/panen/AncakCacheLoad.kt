/*
 * Suspending wrapper that passes all five arguments unchanged to loadAncakFromCache.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

internal suspend fun loadAncakFromCacheAsync(
    context: Context,
    tph: String,
    blok: String,
    targetFcba: String,
    targetAfd: String
): String = loadAncakFromCache(context, tph, blok, targetFcba, targetAfd)
