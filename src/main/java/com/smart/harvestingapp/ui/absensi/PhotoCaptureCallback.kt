/*
 * Receives an in-memory CameraX capture, passes it on as a bitmap, and clears the shared
 * isTakingPhoto flag after either success or error.
 */
package com.smart.harvestingapp.ui.absensi

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState

class PhotoCaptureCallback(
    private val onPhotoChange: (Bitmap) -> Unit,
    private val isTakingPhoto: MutableState<Boolean>,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        val bmp = imageProxyToBitmap(image)
        // Closing releases the capture buffer to CameraX, so conversion has to happen first.
        image.close()
        onPhotoChange(bmp)
        isTakingPhoto.value = false
    }

    override fun onError(exception: ImageCaptureException) { isTakingPhoto.value = false }
}
