/*
 * Blocks on the camera provider future and returns null instead of throwing if it fails.
 */
package com.smart.harvestingapp.ui.panen

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

internal suspend fun awaitCameraProvider(
    cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
): ProcessCameraProvider? {
    return runCatching { cameraProviderFuture.get() }.getOrNull()
}
