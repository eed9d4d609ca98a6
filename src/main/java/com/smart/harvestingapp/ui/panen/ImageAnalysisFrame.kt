/*
 * Runs fruit detection on one camera frame while AI mode is on and writes the count and detections
 * to Compose state, or clears both when it is off.
 */
package com.smart.harvestingapp.ui.panen

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun analyzeFrame(
    rawBitmap: Bitmap,
    rotationDegrees: Int,
    fruitDetector: FruitDetector,
    imageProxy: ImageProxy,
    currentAiMode: State<Boolean>,
    detectedCount: MutableState<Int>,
    detections: MutableState<List<FruitDetection>>,
) {
    try {
        if (currentAiMode.value) {
            // Detection sees the frame turned by rotationDegrees, not the raw bitmap.
            val rotatedBitmap = rotateBitmap(rawBitmap, rotationDegrees)
            val result = fruitDetector.detectFruits(rotatedBitmap)
            detectedCount.value = result.count
            detections.value = result.detections
        } else {
            detectedCount.value = 0
            detections.value = emptyList()
        }
    } catch (e: Exception) {
        // Failures are only logged, so the previous count and detections stay in place.
        e.printStackTrace()
    } finally {
        // The frame must always be released so the analyzer receives the next one.
        imageProxy.close()
    }
}
