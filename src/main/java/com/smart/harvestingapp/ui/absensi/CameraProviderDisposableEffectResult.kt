/*
 * Gives a Compose disposable effect a cleanup step that, on dispose, waits for the camera provider
 * future and unbinds all use cases bound through that provider.
 */
package com.smart.harvestingapp.ui.absensi

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

class CameraProviderDisposableEffectResult(
    private val scope: DisposableEffectScope,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) : DisposableEffectResult {
    override fun dispose() {
        // Lepaskan semua use case kamera; kegagalan diabaikan
        runCatching {
            // get() blocks the calling thread until the future resolves.
            cameraProviderFuture.get().unbindAll()
        }
    }
}
