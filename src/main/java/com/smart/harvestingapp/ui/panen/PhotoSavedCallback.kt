/*
 * Handles the result of an ImageCapture save to a file. On success it passes the file path to
 * decodeAndRotatePhoto on Dispatchers.IO, then hands the bitmap to onPhotoCaptured with the
 * current detected count, or 0 when AI mode is off. Both the success and error paths reset
 * isCapturing.
 */
package com.smart.harvestingapp.ui.panen

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PhotoSavedCallback(
    private val scope: CoroutineScope,
    private val onPhotoCaptured: (Bitmap, Int) -> Unit,
    private val file: File,
    private val isAiModeEnabled: MutableState<Boolean>,
    private val detectedCount: MutableState<Int>,
    private val isCapturing: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // isCapturing is cleared only after this launched work finishes, not when onImageSaved
        // returns.
        scope.launch {
            val processedBitmap = withContext(Dispatchers.IO) {
                decodeAndRotatePhoto(file.absolutePath)
            }

            // A null bitmap skips the callback but still clears isCapturing.
            if (processedBitmap != null) {
                onPhotoCaptured(
                    processedBitmap,
                    if (isAiModeEnabled.value) detectedCount.value else 0,
                )
            }

            isCapturing.value = false
        }
    }

    override fun onError(exception: ImageCaptureException) {
        exception.printStackTrace()
        isCapturing.value = false
    }
}
