/*
 * Delegates to PanenLocalStore.loadCachedTph with the given context, adding nothing else.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

internal suspend fun preloadCachedTph(context: Context) {
    PanenLocalStore.loadCachedTph(context)
}
