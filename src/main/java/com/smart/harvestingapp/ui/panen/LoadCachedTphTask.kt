/*
 * Loads cached Tph data through PanenLocalStore, and any thrown exception is silently discarded.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

suspend fun loadCachedTphTask(context: Context) {
    runCatching { PanenLocalStore.loadCachedTph(context) }
}
