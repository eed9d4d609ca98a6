/*
 * Returns a lambda that passes each value to setSyncLoadingJalan with this state.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState

internal fun syncLoadingJalanSetter(
    syncLoadingJalan: MutableState<Boolean>
): (Boolean) -> Unit = { value -> setSyncLoadingJalan(syncLoadingJalan, value) }
