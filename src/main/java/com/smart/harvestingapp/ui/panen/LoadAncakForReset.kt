/*
 * Returns the ancak for a reset straight from loadAncakFromCache, using the same four keys; the
 * result may be null.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

internal suspend fun loadAncakForReset(
        context: Context,
        tph: String,
        blok: String,
        fcba: String,
        afdeling: String
): String? {
    return loadAncakFromCache(context, tph, blok, fcba, afdeling)
}
