/*
 * Stores a download progress, filling in a missing total size first.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.ui.update.AppUpdateInstaller.DownloadProgress

internal fun updateProgressWithFileSize(
    progress: DownloadProgress,
    fileSize: Long?,
    updateProgress: MutableState<DownloadProgress>
) {
    // With totalBytes null and fileSize 5000, totalBytes becomes 5000; a total that is already set
    // is never overwritten.
    val updatedProgress = if (progress.totalBytes == null && fileSize != null) {
        progress.copy(totalBytes = fileSize)
    } else {
        progress
    }
    setUpdateProgress(updateProgress, updatedProgress)
}
