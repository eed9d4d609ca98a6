/*
 * Loads a profile photo into a bitmap state, trying a cached file first and falling back to an
 * HTTP download. A cached file that decodes is used and the function returns at once. Downloaded
 * bytes are written to the cache only after they decode, so an unusable response never becomes the
 * cached copy. The HTTP call is synchronous and blocks the calling thread.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

internal fun loadProfilePhoto(
    cacheFile: File,
    url: String,
    bitmap: MutableState<Bitmap?>
) {
    if (cacheFile.exists()) {
        Log.d("ProfilePhotoPainter", "Loading from local cache file: ${cacheFile.absolutePath}")
        val bmp = BitmapFactory.decodeFile(cacheFile.absolutePath)
        if (bmp != null) {
            setProfilePhotoBitmap(bitmap, bmp)
            return
        } else {
            Log.e("ProfilePhotoPainter", "Cached file could not be decoded. Deleting cached file.")
            // Deleting the undecodable file lets the download below write a fresh copy instead of
            // failing on it again.
            cacheFile.delete()
        }
    }

    Log.d("ProfilePhotoPainter", "Downloading profile photo from URL: $url")
    try {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()

        client.newCall(request).execute().use { response ->
            Log.d("ProfilePhotoPainter", "Download response code: ${response.code}")
            if (!response.isSuccessful) {
                Log.e("ProfilePhotoPainter", "Download failed with code ${response.code}")
                return
            }
            // A missing body ends the call with neither the state nor the cache changed.
            val imageBytes = response.body?.bytes() ?: return
            Log.d("ProfilePhotoPainter", "Downloaded photo size: ${imageBytes.size} bytes")

            val decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (decoded != null) {
                setProfilePhotoBitmap(bitmap, decoded)
                cacheFile.outputStream().use { it.write(imageBytes) }
                Log.d("ProfilePhotoPainter", "Photo saved to cache: ${cacheFile.absolutePath}")
            } else {
                Log.e("ProfilePhotoPainter", "Failed to decode downloaded bytes to Bitmap")
            }
        }
    } catch (e: Throwable) {
        // Network and file errors are only logged, so the state keeps whatever value it already
        // had.
        Log.e("ProfilePhotoPainter", "Exception during download", e)
    }
}
