/*
 * Downloads the photo for one harvest document by trying each active server's base URL in turn
 * until one of them yields a usable image. An attempt succeeds only if the response is successful,
 * has more than 100 bytes, is not labelled as a non-image type and decodes as a bitmap. Only then
 * are the bytes written under the app's files directory, the path stored through PanenLocalStore
 * and the Compose states updated on the main thread. A failed check moves on to the next URL, and
 * the first success returns at once. On every exit, isDownloadingImage is set back to false.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.ServerSettings
import com.smart.harvestingapp.data.session.SessionStore
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The function never sets isDownloadingImage to true; it only clears it in the finally block, so
 * turning it on is left to the caller.
 */
internal suspend fun downloadPanenImage(
    sessionStore: SessionStore,
    remotePath: String?,
    api: ApiService,
    context: Context,
    nodokumen: String?,
    currentHarvest: MutableState<HarvestingDto>,
    loadedBitmap: MutableState<Bitmap?>,
    isDownloadingImage: MutableState<Boolean>,
) {
    try {
        // The only thread switch in this function is to Main for state writes, so reading the
        // settings, writing the file and decoding the bitmap all run on the caller's dispatcher.
        val serverSettings = sessionStore.getServerSettingsBlocking()
        val baseUrls = buildImageBaseUrls(serverSettings)
        /*
         * #region agent log
         */
        reportDebugEvent(
            runId = "pre",
            hypothesisId = "A",
            location = "DoketPanenDetailScreen:base-urls",
            message = "[DEBUG] base-urls",
            data = mapOf(
                "server1Type" to serverSettings.server1Type,
                "server1Active" to serverSettings.server1Active,
                "server2Type" to serverSettings.server2Type,
                "server2Active" to serverSettings.server2Active,
                "baseUrls" to baseUrls
            )
        )
        /*
         * #endregion
         */
        
        for (baseUrl in baseUrls) {
            // Because buildImageBaseUrls never returns an empty list, a null remotePath always
            // throws here on the first attempt and lands in the outer catch before any request is
            // made.
            val fullUrl = buildImageUrlCandidate(baseUrl, remotePath!!)
            Log.e("DEBUG_IMAGE", "Attempt -> Base: $baseUrl, Path: $remotePath, Full: $fullUrl")
            /*
             * #region agent log
             */
            reportDebugEvent(
                runId = "pre",
                hypothesisId = "A",
                location = "DoketPanenDetailScreen:url-attempt",
                message = "[DEBUG] url-attempt",
                data = mapOf(
                    "baseUrl" to baseUrl,
                    "fullUrl" to fullUrl,
                    "remotePath" to remotePath
                )
            )
            /*
             * #endregion
             */
            val response = try {
                // A thrown exception is turned into null so that one unreachable server does not
                // stop the remaining base URLs; the else branch below then reports it.
                api.downloadFile(fullUrl)
            } catch (e: Exception) {
                // Cancellation must escape this catch, otherwise the loop would go on trying URLs
                // after the coroutine was cancelled.
                if (e is CancellationException) throw e
                Log.e("HarvestImageSync", "Request failed for $fullUrl", e)
                /*
                 * #region agent log
                 */
                reportDebugEvent(
                    runId = "pre",
                    hypothesisId = "E",
                    location = "DoketPanenDetailScreen:request-exception",
                    message = "[DEBUG] request-exception",
                    data = mapOf(
                        "fullUrl" to fullUrl,
                        "exception" to (e.message ?: e.javaClass.simpleName)
                    )
                )
                /*
                 * #endregion
                 */
                null
            }
            
            // The else branch covers both a request that threw (response is null) and a response
            // with a non-success status.
            if (response != null && response.isSuccessful) {
                val body = response.body()
                val contentType = response.headers()["Content-Type"]
                // -1 stands for an unknown length or a missing body, and the value is used only in
                // the report.
                val contentLength = body?.contentLength() ?: -1L
                Log.d("HarvestImageSync", "Response 200 OK. Content-Type: $contentType, Length: ${body?.contentLength()}")
                /*
                 * #region agent log
                 */
                reportDebugEvent(
                    runId = "pre",
                    hypothesisId = "B",
                    location = "DoketPanenDetailScreen:http-ok",
                    message = "[DEBUG] http-ok",
                    data = mapOf(
                        "fullUrl" to fullUrl,
                        "contentType" to contentType,
                        "contentLength" to contentLength
                    )
                )
                /*
                 * #endregion
                 */
                
                if (body != null) {
                    val folder = File(context.filesDir, "harvest_photos")
                    if (!folder.exists()) folder.mkdirs()
                    // For example, "A/B-C" becomes "A_B_C" and the file
                    // "A_B_C_photo_downloaded.jpg", so a slash cannot create a subfolder, and
                    // every download for the same document overwrites the same file; a null
                    // nodokumen throws here and ends all attempts in the outer catch.
                    val cleanName = nodokumen!!.replace("/", "_").replace("-", "_")
                    val file = File(folder, "${cleanName}_photo_downloaded.jpg")
                    
                    Log.d("HarvestImageSync", "Saving to: ${file.absolutePath}")

                    // Defensive extraction
                    val bytes = runCatching { body.bytes() }.getOrNull()
                    // A body that could not be read, or that has 100 bytes or fewer, counts as a
                    // failed attempt; bytes() consumes the body, which is why the array is kept
                    // and reused by every later check.
                    if (bytes == null || bytes.size <= 100) {
                        val bytesSize = bytes?.size ?: 0
                        Log.e("HarvestImageSync", "Body empty/small for $fullUrl (bytes=${bytes?.size})")
                        runCatching { file.delete() }
                        /*
                         * #region agent log
                         */
                        reportDebugEvent(
                            runId = "pre",
                            hypothesisId = "B",
                            location = "DoketPanenDetailScreen:body-small",
                            message = "[DEBUG] body-small",
                            data = mapOf(
                                "fullUrl" to fullUrl,
                                "bytesSize" to bytesSize,
                                "contentType" to contentType
                            )
                        )
                        /*
                         * #endregion
                         */
                        continue // Try next baseUrl
                    }

                    // Enforce image-only
                    if (contentType != null && !contentType.startsWith("image/")) {
                        // This branch runs only when a Content-Type header is present and does not
                        // start with "image/"; a response without the header skips it and relies
                        // on the bitmap decode below.
                        Log.e("HarvestImageSync", "Content-Type not image for $fullUrl: $contentType")
                        runCatching { file.delete() }
                        // At most the first 120 bytes are decoded as UTF-8 text for the report;
                        // the array holds more than 100 bytes here, so a 150-byte body shows 120
                        // and a 110-byte body shows all 110.
                        val headUtf8 = runCatching {
                            String(bytes, 0, bytes.size.coerceAtMost(120), Charsets.UTF_8)
                        }.getOrNull()
                        /*
                         * #region agent log
                         */
                        reportDebugEvent(
                            runId = "pre",
                            hypothesisId = "B",
                            location = "DoketPanenDetailScreen:not-image",
                            message = "[DEBUG] not-image",
                            data = mapOf(
                                "fullUrl" to fullUrl,
                                "bytesSize" to bytes.size,
                                "contentType" to contentType,
                                "headUtf8" to headUtf8
                            )
                        )
                        /*
                         * #endregion
                         */
                        continue // Try next baseUrl
                    }

                    // Verify is valid image before writing
                    val bitmap = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
                    // Decoding before writing keeps undecodable data off the disk, and the decoded
                    // bitmap is passed straight to the UI, so the file is never read back.
                    if (bitmap == null) {
                        Log.e("HarvestImageSync", "Decoded bitmap is null for $fullUrl (bytes=${bytes.size})")
                        runCatching { file.delete() }
                        /*
                         * #region agent log
                         */
                        reportDebugEvent(
                            runId = "pre",
                            hypothesisId = "C",
                            location = "DoketPanenDetailScreen:decode-null",
                            message = "[DEBUG] decode-null",
                            data = mapOf(
                                "fullUrl" to fullUrl,
                                "bytesSize" to bytes.size,
                                "contentType" to contentType
                            )
                        )
                        /*
                         * #endregion
                         */
                        continue // Try next baseUrl
                    }

                    // use closes the stream whether the write succeeds or throws; on failure the
                    // partial file is deleted and the loop moves to the next URL.
                    val wrote = runCatching {
                        FileOutputStream(file).use { out -> out.write(bytes) }
                    }.onFailure { e ->
                        Log.e("HarvestImageSync", "Failed writing image file: ${file.absolutePath}", e)
                        runCatching { file.delete() }
                    }.isSuccess

                    if (!wrote) continue

                    // This length is measured on disk after the write and uses the same 100-byte
                    // threshold as the body check.
                    val finalSize = file.length()
                    if (finalSize <= 100) {
                        Log.e("HarvestImageSync", "File too small after download: $finalSize bytes")
                        continue
                    }
                    
                    val finalPath = file.absolutePath
                    Log.e("DEBUG_IMAGE", "Download complete, updating DB for $nodokumen")
                    // The local record for this document is pointed at the saved file before the
                    // UI state changes.
                    PanenLocalStore.updateLocalPanenImagePath(context, nodokumen, finalPath)
                    
                    // The MutableState writes are made on Main, where Compose reads them.
                    withContext(Dispatchers.Main) {
                        updateHarvestLocalPath(
                            absolutePath = finalPath,
                            decoded = bitmap,
                            currentHarvest = currentHarvest,
                            loadedBitmap = loadedBitmap
                        )
                    }
                    Log.d("HarvestImageSync", "Download success and saved to $finalPath. Size: ${file.length()}")
                    /*
                     * #region agent log
                     */
                    reportDebugEvent(
                        runId = "pre",
                        hypothesisId = "D",
                        location = "DoketPanenDetailScreen:download-success",
                        message = "[DEBUG] download-success",
                        data = mapOf(
                            "fullUrl" to fullUrl,
                            "savedPath" to finalPath,
                            "savedSize" to file.length(),
                            "bitmapW" to bitmap.width,
                            "bitmapH" to bitmap.height
                        )
                    )
                    /*
                     * #endregion
                     */
                    
                    // Successfully downloaded, we can stop trying other baseUrls
                    return 
                }
            } else {
                // The code is null when the request threw, and the report below shows it as -1.
                val code = response?.code()
                // string() reads and consumes the error body so its text can be logged.
                val errorBody = response?.errorBody()?.string()
                Log.w("HarvestImageSync", "Response NOT successful for $fullUrl: Code=$code, ErrorBody=$errorBody")
                /*
                 * #region agent log
                 */
                reportDebugEvent(
                    runId = "pre",
                    hypothesisId = "B",
                    location = "DoketPanenDetailScreen:http-not-ok",
                    message = "[DEBUG] http-not-ok",
                    data = mapOf(
                        "fullUrl" to fullUrl,
                        "code" to (code ?: -1)
                    )
                )
                /*
                 * #endregion
                 */
            }
        }
    } catch (e: Exception) {
        // Because this catch wraps the whole loop, anything thrown outside the per-request catch,
        // such as the !! on a null argument, ends all remaining attempts rather than just the
        // current one.
        if (e is CancellationException) throw e
        Log.e("HarvestImageSync", "Fatal download error", e)
    } finally {
        // NonCancellable lets this suspending call run even after cancellation, so the flag is
        // cleared on success, after all URLs fail, on error and on cancellation.
        withContext(NonCancellable + Dispatchers.Main) {
            isDownloadingImage.value = false
        }
    }
}

/** Base URLs of the active servers, in the order ApiClient tries them (PROD host or DEV host). */
private fun buildImageBaseUrls(settings: ServerSettings): List<String> {
    // For example, with server1 "PROD" active and server2 "PROD" active, both map to the same
    // production host and distinct keeps one; an inactive server becomes null through takeIf and
    // is dropped, and any type other than "PROD" maps to the dev host.
    val hosts = listOfNotNull(
        settings.server1Type.takeIf { settings.server1Active },
        settings.server2Type.takeIf { settings.server2Active },
    ).map { type -> if (type == "PROD") "app.harvest.example" else "dev.harvest.example" }.distinct()
    // When no server is active the production host is used alone, so the list is never empty; each
    // host becomes an https URL on port 82 ending in a slash.
    return hosts.ifEmpty { listOf("app.harvest.example") }.map { host -> "https://$host:82/" }
}

/** A full URL stays as it is; a relative path such as "storage/panen/x.jpg" is put under the base URL. */
private fun buildImageUrlCandidate(baseUrl: String, remotePath: String): String =
    if (remotePath.startsWith("http://") || remotePath.startsWith("https://")) remotePath
    else baseUrl.trimEnd('/') + "/" + remotePath.trimStart('/')

/**
 * Events go only to Logcat at debug level, with runId, hypothesisId and location formatted into
 * the same line as the message and data.
 */
private fun reportDebugEvent(runId: String, hypothesisId: String, location: String, message: String, data: Map<String, Any?>) {
    Log.d("HarvestImageSync", "$message [$runId/$hypothesisId] $location $data")
}
