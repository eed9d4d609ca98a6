/*
 * Flags the button pressed, runs the submit callback, then clears the flag after 100 ms.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.MutableState

internal suspend fun inputFormSubmitPress(
    onSubmit: () -> Unit,
    isPressed: MutableState<Boolean>,
) {
    isPressed.value = true
    onSubmit()
    kotlinx.coroutines.delay(100)
    isPressed.value = false
}
