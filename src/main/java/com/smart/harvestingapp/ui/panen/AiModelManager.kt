/*
 * Gets an ONNX detection model onto the device, either by downloading it from a server or by
 * importing a file the user picks, and then reinitialises the fruit detector against it. Both
 * routes write to a temporary file in the app's private "models" folder and then move it onto one
 * fixed path, which is also the path the card checks to show whether a model is present. The card
 * keeps its state in remembered Compose holders and passes them to local helpers that launch
 * coroutines in the composition's scope. Each helper sets a busy flag, does the file work off the
 * main thread, calls initializeSession with forceReload, re-reads whether the file exists and
 * reports the outcome by toast. When a model already exists, both routes first ask for
 * confirmation in a dialog.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.smart.harvestingapp.data.session.SessionStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Import, download, the presence check and the initial state all resolve the model path through
 * this function, so changing the folder or name here moves all of them together.
 */
private fun aiModelFile(context: Context): File = File(File(context.filesDir, "models"), "model_detect.onnx")

/**
 * Runs on the IO dispatcher so the content-resolver read and the file copy stay off the main
 * thread. Errors are not caught here; they reach the caller, and runImport turns them into a
 * toast.
 */
private suspend fun importAiModelFile(context: Context, uri: Uri) {
    withContext(Dispatchers.IO) {
        val modelsDir = File(context.filesDir, "models")
        // The folder does not exist before the first import or download, and mkdirs also creates
        // any missing parents.
        if (!modelsDir.exists()) modelsDir.mkdirs()
        val targetFile = aiModelFile(context)
        // Copied to a temporary file first, so a failed read leaves the working model in place.
        val tempFile = File(modelsDir, "model_import.tmp")
        // openInputStream may return null instead of throwing, so null is turned into an exception
        // that the caller's catch reports with this message.
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Berkas model tidak dapat dibuka.")
        // Nested use blocks close both the input and the output stream even when copyTo throws
        // partway through.
        stream.use { input ->
            FileOutputStream(tempFile).use { output -> input.copyTo(output) }
        }
        // renameTo reports failure by returning false rather than throwing. In that case the copy
        // with overwrite=true replaces the old model and the temporary file is removed, so either
        // branch ends with the new bytes at the model path.
        if (!tempFile.renameTo(targetFile)) {
            tempFile.copyTo(targetFile, overwrite = true)
            tempFile.delete()
        }
    }
}

/**
 * Fetches the model over HTTPS and streams it to a temporary file, reporting the fraction received
 * through onProgress. The installed model is replaced only after the whole body has been written.
 */
private suspend fun downloadAiModelFile(
    context: Context,
    sessionStore: SessionStore?,
    onProgress: (Float) -> Unit
) {
    // Only a stored server1Type of exactly "PROD" selects the first host. A null sessionStore or
    // null settings compares as not equal, so it falls to the other host. This call runs on the
    // caller's dispatcher, before the switch to IO below.
    val activeHost = if (sessionStore?.getServerSettingsBlocking()?.server1Type == "PROD") "app.harvest-server.example" else "dev.harvest-server.example"
    val downloadUrl = "https://$activeHost:82/api/download/model"

    withContext(Dispatchers.IO) {
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) modelsDir.mkdirs()
        val targetFile = File(modelsDir, "model_detect.tmp")
        val finalFile = aiModelFile(context)

        // A new client with default settings is built for each download.
        val client = OkHttpClient()
        val request = Request.Builder().url(downloadUrl).build()

        // execute is a blocking call, which is why it sits inside withContext(Dispatchers.IO). use
        // closes the response on every exit path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Server returned HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("Response body is empty")
            // contentLength is -1 when the server sends no length, and that case is handled in the
            // loop below.
            val contentLength = body.contentLength()

            body.byteStream().use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var bytesRead: Int
                    var totalBytesRead = 0L
                    // read returns -1 at end of stream. The also block stores the count so the
                    // same value is used for the write and the running total.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        // The guard avoids dividing by zero or by -1, so with an unknown length
                        // the bar stays at the 0 set by runDownload. Example: for a 4,194,304-byte
                        // body, the first 8,192-byte chunk reports 8192/4194304 ≈ 0.00195.
                        if (contentLength > 0) {
                            onProgress(totalBytesRead.toFloat() / contentLength.toFloat())
                        }
                    }
                }
            }

            // Execution only reaches here after the full body was read without an exception. A
            // download that fails earlier leaves the existing model untouched.
            if (finalFile.exists()) finalFile.delete()
            // Fall back to copying when the temporary file cannot be renamed
            if (!targetFile.renameTo(finalFile)) {
                // Copy fallback for when renameTo returns false; the temporary file is deleted
                // afterwards.
                targetFile.copyTo(finalFile, overwrite = true)
                targetFile.delete()
            }
        }
    }
}

/**
 * Card for managing the model. onModelReady runs only after initializeSession returns true,
 * whether that follows an import, a download or a reload. sessionStore may be null, which selects
 * the non-PROD host.
 */
@Composable
fun AiModelManagerCard(
    sessionStore: SessionStore?,
    fruitDetector: FruitDetector,
    modifier: Modifier = Modifier,
    title: String = "Model AI Hitung Buah",
    onModelReady: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving the screen cancels any import or download
    // still running.
    val coroutineScope = rememberCoroutineScope()

    // Reads the file system rather than assuming the outcome, so after a failed initialisation the
    // flag still matches whether the file exists.
    fun refreshModelState(modelExistsState: MutableState<Boolean>) {
        modelExistsState.value = aiModelFile(context).exists()
    }

    // Reinitialises from the file already on disk without copying anything. It shows a toast on
    // failure, and on success unless showSuccessToast is false; the only caller here uses the
    // default of true.
    fun reloadModel(
        modelExistsState: MutableState<Boolean>, showSuccessToast: Boolean = true
    ) {
        coroutineScope.launch {
            val success = fruitDetector.initializeSession(forceReload = true)
            if (success) {
                refreshModelState(modelExistsState)
                if (showSuccessToast) {
                    Toast.makeText(context, "Model AI siap digunakan.", Toast.LENGTH_SHORT)
                        .show()
                }
                onModelReady?.invoke()
            } else {
                Toast.makeText(
                    context,
                    "Gagal menginisialisasi model AI.",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    // The state holders are passed in because these helpers are declared before the remember calls
    // that create them.
    fun runImport(
        uri: Uri,
        modelExistsState: MutableState<Boolean>,
        importingState: MutableState<Boolean>,
        pendingImportUriState: MutableState<Uri?>
    ) {
        coroutineScope.launch {
            // While this flag is true, the download, import and reload buttons are all disabled,
            // so only one operation runs at a time.
            importingState.value = true
            try {
                importAiModelFile(context, uri)
                val success = fruitDetector.initializeSession(forceReload = true)
                // Refreshed whether or not initialisation succeeded, because the new file is on
                // disk in both cases.
                refreshModelState(modelExistsState)
                if (success) {
                    Toast.makeText(
                        context,
                        "Model AI berhasil di-import!",
                        Toast.LENGTH_SHORT
                    ).show()
                    onModelReady?.invoke()
                } else {
                    Toast.makeText(
                        context,
                        "Gagal menginisialisasi model AI yang di-import.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Gagal meng-import model: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Runs on success, on failure and on exception alike, clearing the busy flag and
                // the stored URI that the replace dialog used.
                importingState.value = false
                pendingImportUriState.value = null
            }
        }
    }

    // The same sequence as runImport, with a progress holder that the download callback writes
    // into as bytes arrive.
    fun runDownload(
        modelExistsState: MutableState<Boolean>,
        downloadingState: MutableState<Boolean>,
        progressState: MutableFloatState
    ) {
        coroutineScope.launch {
            downloadingState.value = true
            // Reset before starting so the bar does not show the fraction left over from a
            // previous download.
            progressState.floatValue = 0f
            try {
                downloadAiModelFile(
                    context = context,
                    sessionStore = sessionStore,
                    onProgress = { progressState.floatValue = it }
                )
                val success = fruitDetector.initializeSession(forceReload = true)
                refreshModelState(modelExistsState)
                if (success) {
                    Toast.makeText(
                        context,
                        "Model AI berhasil diunduh!",
                        Toast.LENGTH_SHORT
                    ).show()
                    onModelReady?.invoke()
                } else {
                    Toast.makeText(
                        context,
                        "Gagal menginisialisasi model AI yang diunduh.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Gagal mengunduh model: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Progress is not cleared here; the bar is hidden once the flag is false, and the
                // next run resets it.
                downloadingState.value = false
            }
        }
    }

    // Presence is read once, on first composition, and after that changes only through
    // refreshModelState.
    val modelExists = remember { mutableStateOf(aiModelFile(context).exists()) }
    val isImporting = remember { mutableStateOf(false) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val showReplaceImportDialog = remember { mutableStateOf(false) }
    val showReplaceDownloadDialog = remember { mutableStateOf(false) }
    // Holds the picked URI between the picker result and the user's answer in the replace dialog.
    val pendingImportUri = remember { mutableStateOf<Uri?>(null) }

    // GetContent returns null when the user backs out of the picker, and that case does nothing.
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Replacing an existing model needs confirmation, so the URI is parked and the dialog
            // is shown instead of importing right away.
            if (modelExists.value) {
                pendingImportUri.value = uri
                showReplaceImportDialog.value = true
            } else {
                runImport(uri, modelExists, isImporting, pendingImportUri)
            }
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider()

            val statusText =
                if (modelExists.value) "Status model: tersedia di perangkat" else "Status model: belum ada di perangkat"
            val statusColor = if (modelExists.value) Color(0xFF166534) else Color(0xFFB45309)

            Text(
                text = statusText,
                color = statusColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = "Kelola file model `.onnx` untuk fitur hitung buah AI. Bisa unduh dari server aktif atau impor dari penyimpanan lokal.",
                color = Color(0xFF4B5563),
                fontSize = 12.sp
            )

            // Shown only during a download. The percentage is truncated, not rounded, so a
            // fraction of 0.427 displays as 42%.
            if (isDownloading.value) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    LinearProgressIndicator(
                        progress = { downloadProgress.floatValue },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF028140),
                        trackColor = Color(0xFFE8F5E9)
                    )
                    Text(
                        text = "Mengunduh model AI ${(downloadProgress.floatValue * 100).toInt()}%",
                        color = Color(0xFF6B7280),
                        fontSize = 11.sp
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With a model present, the click opens the replace dialog instead of downloading.
                // This button and the import button are both disabled while either operation runs.
                Button(
                    onClick = {
                        if (modelExists.value) {
                            showReplaceDownloadDialog.value = true
                        } else {
                            runDownload(modelExists, isDownloading, downloadProgress)
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = !isDownloading.value && !isImporting.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00796B))
                ) {
                    if (isDownloading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                    }
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(text = "Unduh Server", color = Color.White, fontSize = 12.sp)
                }

                // The picker accepts any type, and importAiModelFile copies the bytes without
                // inspecting them. A wrong file therefore surfaces only when initializeSession
                // returns false, which shows the initialisation-failure toast.
                OutlinedButton(
                    onClick = { filePickerLauncher.launch("*/*") },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = !isDownloading.value && !isImporting.value,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE65100)),
                    border = BorderStroke(1.dp, Color(0xFFFFCC80))
                ) {
                    if (isImporting.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Color(0xFFE65100),
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                    }
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFFE65100)
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(text = "Impor Lokal", fontSize = 12.sp)
                }
            }

            // Reload is offered only when the model file exists on disk.
            if (modelExists.value) {
                OutlinedButton(
                    onClick = { reloadModel(modelExists) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    enabled = !isDownloading.value && !isImporting.value,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary)
                ) {

                    Text(text = "Muat Ulang Model Saat Ini")
                }
            }
        }
    }

    // Confirming imports the URI stored by the picker callback. Cancelling or dismissing only
    // hides the dialog.
    if (showReplaceImportDialog.value) {
        AlertDialog(
            onDismissRequest = { showReplaceImportDialog.value = false },
            title = {
                Text(
                    "Ganti Model AI?",

                    )
            },
            text = {
                Text(
                    "Model AI sudah tersedia di perangkat ini. Apakah Anda ingin mengganti dengan file model baru?"
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showReplaceImportDialog.value = false
                        pendingImportUri.value?.let { uri ->
                            runImport(uri, modelExists, isImporting, pendingImportUri)
                        }
                    }, colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {

                    Text("Ganti")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showReplaceImportDialog.value = false }) {

                    Text("Batal")
                }
            }
        )
    }

    // Confirming starts the download. The old model stays in place until the new body has been
    // fully received.
    if (showReplaceDownloadDialog.value) {
        AlertDialog(
            onDismissRequest = { showReplaceDownloadDialog.value = false },
            title = {
                Text(
                    "Ganti Model AI?",

                    )
            },
            text = {
                Text(
                    "Model AI sudah tersedia di perangkat ini. Apakah Anda ingin mengunduh ulang model dari server untuk mengganti yang lama?"
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showReplaceDownloadDialog.value = false
                        runDownload(modelExists, isDownloading, downloadProgress)
                    }, colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {

                    Text("Ganti")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showReplaceDownloadDialog.value = false }) {

                    Text("Batal")
                }
            }
        )
    }
}
