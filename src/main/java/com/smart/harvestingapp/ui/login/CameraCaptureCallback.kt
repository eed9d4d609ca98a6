/*
 * Receives one CameraX capture result, passes a successfully converted bitmap to the caller before
 * dismissing, and clears the shared isTakingPhoto flag after either success or error.
 */
package com.smart.harvestingapp.ui.login

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState

class CameraCaptureCallback(
    private val onPhotoCaptured: (Bitmap) -> Unit,
    private val onDismiss: () -> Unit,
    private val isTakingPhoto: MutableState<Boolean>
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        val bmp = imageProxyToBitmap(image)
        // Closed right after conversion and before the callbacks, so the image is released even
        // when conversion yields null.
        image.close()
        if (bmp != null) {
            onPhotoCaptured(bmp)
            onDismiss()
        }
        isTakingPhoto.value = false
    }

    override fun onError(exception: ImageCaptureException) {
        exception.printStackTrace()
        isTakingPhoto.value = false
    }
}
