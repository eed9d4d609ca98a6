/*
 * Decodes an image file into a downscaled Bitmap and publishes it to a Compose state on the main
 * thread. A bounds-only pass feeds calculateInSampleSize, and the resulting power-of-two factor
 * drives the real decode.
 */
package com.smart.harvestingapp.ui.panen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeBitmapForPanen(
    path: String,
    loadedBitmap: MutableState<Bitmap?>,
) {
    try {
        // First pass reads only the image bounds to pick a sample size.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        // Example: a 4000x3000 image gives halves 2000x1500; both pass at 1, so the factor becomes
        // 2; 750 is below 1024, so the loop stops and the image decodes at 2000x1500.
        options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options)

        withContext(Dispatchers.Main) {
            // decodeFile returns null for an undecodable file, and that null is stored too.
            loadedBitmap.value = bitmap
            Log.d("HarvestImageSync", "Bitmap successfully loaded into state (Refreshed): ${bitmap != null}")
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still cancels; other failures are only logged
        // and leave the state unchanged.
        if (e is CancellationException) throw e
        Log.e("HarvestImageSync", "BitmapFactory decode failed for $path", e)
    }
}

/** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
internal fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // When the bounds are zero or already small, the loop never runs and the factor stays 1.
    var inSampleSize = 1
    val halfHeight = options.outHeight / 2
    val halfWidth = options.outWidth / 2
    while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
        inSampleSize *= 2
    }
    return inSampleSize
}
