/*
 * Records a downloaded image's absolute path on the current harvest record and publishes its
 * decoded bitmap, replacing both Compose states in one call.
 */
package com.smart.harvestingapp.ui.panen

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.HarvestingDto

internal fun updateHarvestLocalPath(
    absolutePath: String,
    decoded: Bitmap?,
    currentHarvest: MutableState<HarvestingDto>,
    loadedBitmap: MutableState<Bitmap?>,
) {
    // copy builds a new instance, so observers of the state see a new value.
    currentHarvest.value = currentHarvest.value.copy(local_image_path = absolutePath)
    loadedBitmap.value = decoded
    Log.e("DEBUG_IMAGE", "State updated with local path: $absolutePath")
}
