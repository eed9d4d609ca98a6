package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/**
 * Simpan bitmap yang di-capture dengan kompresi
 */
private suspend fun saveCapturedBitmap(
    capturedBitmap: MutableState<Bitmap?>,
    context: Context,
    nodokumen: String,
): String? = capturedBitmap.value?.let { bitmap ->
    saveAndCompressBitmap(context, bitmap, nodokumen)
}
