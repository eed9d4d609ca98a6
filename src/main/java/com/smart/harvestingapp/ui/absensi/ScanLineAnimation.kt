package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

// Moves the scan line 4px every 16ms, wrapping around at 250.
suspend fun animateScanLine(scanLineOffset: MutableFloatState) {
        // Loops until the calling coroutine is cancelled; delay is the cancellation point, so
        // cancelling the caller stops the animation.
        while (true) {
            delay(16.milliseconds)
            // Modulo keeps the offset in [0, 250): from 248, 248 + 4 = 252 wraps to 2, not 0.
            scanLineOffset.floatValue = (scanLineOffset.floatValue + 4f) % 250f
        }
    }
