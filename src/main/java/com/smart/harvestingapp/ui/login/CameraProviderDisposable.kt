package com.smart.harvestingapp.ui.login

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

/**
 * Disposes camera provider bindings and shuts down the executor.
 *
 * @param scope Compose scope the dispose result belongs to.
 * @param cameraExecutor Executor that is shut down on dispose.
 * @param cameraProviderFuture Future resolving to [ProcessCameraProvider].
 */
class CameraProviderDisposable(
    private val scope: DisposableEffectScope,
    private val cameraExecutor: ExecutorService,
    private val cameraProviderFuture: ListenableFuture<*>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            cameraExecutor.shutdown()
        }
        // A separate runCatching lets unbinding run even if shutdown throws. get() blocks until
        // the provider future completes, and any failure is swallowed.
        runCatching {
            (cameraProviderFuture.get() as ProcessCameraProvider).unbindAll()
        }
    }
}
