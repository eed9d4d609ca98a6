package com.smart.harvestingapp.ui.update

import androidx.compose.runtime.MutableState

/**
 * A total size reported by the download always wins. file_size is used only when the download
 * reports no total.
 */
private fun updateDownloadProgress(
    data: UpdateDialogData,
    updateStatusMessage: MutableState<String>,
    updateProgress: MutableState<AppUpdateInstaller.DownloadProgress?>,
    progress: AppUpdateInstaller.DownloadProgress,
) {
    updateStatusMessage.value = "Mengunduh file update..."
    // Fall back to the file size reported by the update check when the download has no total size
    updateProgress.value = if (progress.totalBytes == null && data.response.file_size != null) {
        progress.copy(totalBytes = data.response.file_size)
    } else {
        progress
    }
}
