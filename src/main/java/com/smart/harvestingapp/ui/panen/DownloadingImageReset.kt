/*
 * Sets the given Boolean state back to false.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.runtime.MutableState

internal fun resetDownloadingImage(isDownloadingImage: MutableState<Boolean>) {
    isDownloadingImage.value = false
}
