package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private suspend fun runRotationAnimation(rotation: MutableFloatState) {
    delay(3000.milliseconds)
    rotation.floatValue = 15f
    delay(200.milliseconds)
    rotation.floatValue = -15f
    delay(200.milliseconds)
    // Loops until the coroutine is cancelled; each cycle lasts 5400 ms: 5000 at 0, then 200 at 15
    // and 200 at -15.
    while (true) {
        rotation.floatValue = 0f
        delay(2000.milliseconds)
        delay(3000.milliseconds)
        rotation.floatValue = 15f
        delay(200.milliseconds)
        rotation.floatValue = -15f
        delay(200.milliseconds)
    }
}
