/*
 * Wraps the app's content with an update check that runs once on first composition and again on
 * each resume. Non-forced checks are limited by a 15-minute cooldown and, after the user postpones
 * an optional update, by a one-hour snooze. A response that offers an update sets dialogData,
 * which draws ModernUpdateDialog over the content; a forced update leaves only Update or Exit.
 * Update runs startUpdateInstall, which downloads the file and opens the system installer while
 * feeding progress into state that the dialog reads. If installs from this source are not yet
 * allowed, a pending flag makes the next resume recheck that permission and restart the install
 * instead of running a new check.
 */
package com.smart.harvestingapp.ui.update

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.smart.harvestingapp.BuildConfig
import com.smart.harvestingapp.data.network.AppUpdateCheckResponse
import com.smart.harvestingapp.data.network.UpdateApiClient
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.launch

/**
 * Every Log call uses this tag; the Log.d calls and the exception log only run when
 * BuildConfig.DEBUG is true.
 */
private const val UPDATE_DEBUG_TAG = "AppUpdate"
/**
 * 15 * 60 * 1000 = 900,000 ms must pass between non-forced checks, counted from when the last
 * check started, not when it finished.
 */
private const val CHECK_COOLDOWN_MILLIS = 15 * 60 * 1000L // 15 menit
/**
 * 3,600,000 ms; after Later is tapped, non-forced checks are skipped until the tap time plus this
 * value.
 */
private const val OPTIONAL_SNOOZE_MILLIS = 60 * 60 * 1000L // 1 jam

/**
 * All gate state is held by remember, so it resets when the composable leaves composition. Only
 * lastOptionalDismissedLatestVersion goes through rememberSaveable and survives recreation.
 * content is always composed, and the dialog is layered above it in the same Box.
 */
@Composable
fun AppUpdateGate(
    sessionStore: SessionStore,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Read once per composition lifetime; runCatching turns a failed package lookup into null,
    // which later shows as "-".
    val currentVersionName = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
    }
    // PackageInfoCompat gives the long version code on every API level; if the lookup fails the
    // value is null and the parenthesised part is left out.
    val currentVersionCode = remember {
        runCatching {
            PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )
        }.getOrNull()
    }
    // Example: name "1.2.0" with code 12 gives "1.2.0 (12)"; if both are missing it gives just
    // "-".
    val currentAppVersionText = remember {
        buildString {
            append(currentVersionName ?: "-")
            if (currentVersionCode != null) {
                append(" (")
                append(currentVersionCode)
                append(")")
            }
        }
    }

    // Non-null means the dialog is on screen. It holds the response snapshot used by the Update
    // button and by the resume path after a permission grant.
    var dialogData by remember { mutableStateOf<UpdateDialogData?>(null) }

    // Starting at 0 means the first check always passes the cooldown, since now minus 0 is far
    // above 900,000.
    val lastCheckedAtMillis = remember { mutableLongStateOf(0L) }
    // 0 means no snooze is active until the user taps Later.
    val optionalSnoozeUntilMillis = remember { mutableLongStateOf(0L) }
    // Kept saveable so a rejected optional version is still suppressed after recreation, even
    // though the cooldown and snooze timers start again from 0.
    var lastOptionalDismissedLatestVersion by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // Blocks a second concurrent install and disables the Update button while true.
    var isPerformingUpdate by remember { mutableStateOf(false) }
    // Set only when the installer reports that the unknown-sources permission is missing; it is
    // consumed by the next ON_RESUME.
    var pendingInstallAfterPermission by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var downloadProgress by remember { mutableStateOf<AppUpdateInstaller.DownloadProgress?>(null) }

    // force skips both gates; otherwise the cooldown is checked before the snooze. Example: last
    // check at t and a resume at t + 10 min gives 600,000 < 900,000, so the check is skipped.
    fun shouldCheckNow(force: Boolean): Boolean {
        val now = System.currentTimeMillis()
        if (force) return true
        if (now - lastCheckedAtMillis.longValue < CHECK_COOLDOWN_MILLIS) {
            if (BuildConfig.DEBUG) {
                Log.d(UPDATE_DEBUG_TAG, "Gate check skipped: cooldown active (${now - lastCheckedAtMillis.longValue}ms)")
            }
            return false
        }
        if (now < optionalSnoozeUntilMillis.longValue) {
            if (BuildConfig.DEBUG) {
                Log.d(UPDATE_DEBUG_TAG, "Gate check skipped: snoozed until=${optionalSnoozeUntilMillis.longValue} now=$now")
            }
            return false
        }
        return true
    }

    // The timestamp is stored before the request is launched, so a slow or failing request still
    // starts the cooldown, and a second call right after this one is skipped.
    fun requestCheck(force: Boolean = false) {
        if (!shouldCheckNow(force)) return

        val now = System.currentTimeMillis()
        lastCheckedAtMillis.longValue = now

        // Runs in the composition's scope, so it is cancelled if the gate leaves composition.
        scope.launch {
            Log.i(UPDATE_DEBUG_TAG, "Gate check start: force=$force currentVersion=$currentAppVersionText")
            // Wraps the network call so that any exception becomes a failed Result instead of
            // crashing the coroutine.
            val result = runCatching {
                UpdateApiClient.fetchUpdateInfo(
                    currentVersionName = currentVersionName
                )
            }

            if (BuildConfig.DEBUG) {
                result.exceptionOrNull()?.let { error ->
                    Log.e(UPDATE_DEBUG_TAG, "Gate check failed (exception)", error)
                }
            }

            // A thrown or failed request gives a null response, so updateAvailable is false; it
            // leaves any dialog on screen as it is. Only an answer without an update clears it.
            val response = result.getOrNull()
            // Comparing with == true treats a null response and a null field both as false.
            val updateAvailable = response?.update == true
            val isForce = response?.force_update == true
            Log.i(
                UPDATE_DEBUG_TAG,
                "Gate check result: update=$updateAvailable force=$isForce latest=${response?.latest_version ?: "-"} min=${response?.min_version ?: "-"}"
            )

            if (updateAvailable) {
                // Optional update tidak di-reshow kalau latest_version sama dengan yang terakhir user tolak.
                val latestVersion = response?.latest_version
                // A forced update is never suppressed, and a response with a null latest_version
                // never matches, so that dialog shows again.
                if (!isForce && latestVersion != null && latestVersion == lastOptionalDismissedLatestVersion) {
                    if (BuildConfig.DEBUG) {
                        Log.d(UPDATE_DEBUG_TAG, "Gate dialog suppressed: latest already dismissed ($latestVersion)")
                    }
                    return@launch
                }

                // response cannot be null here, because updateAvailable was only true for a
                // non-null response; the fallback only satisfies the type.
                dialogData = UpdateDialogData(
                    response = response ?: AppUpdateCheckResponse(update = true),
                    appVersionText = currentAppVersionText,
                    isForce = isForce
                )
                // Showing or replacing the dialog also resets status and progress, unless a
                // download is still running.
                if (!isPerformingUpdate) {
                    statusMessage = null
                    downloadProgress = null
                }
            } else if (response != null) {
                // A successful reply without an update hides the dialog and resets all install and
                // progress state.
                dialogData = null
                isPerformingUpdate = false
                statusMessage = null
                downloadProgress = null
            }
        }
    }

    // The early return turns repeated taps into no-ops while a download is running. The starting
    // progress of 0 out of file_size lets the bar appear before the first callback.
    fun startUpdateInstall(data: UpdateDialogData) {
        if (isPerformingUpdate) return
        isPerformingUpdate = true
        statusMessage = "Menyiapkan berkas update..."
        downloadProgress = AppUpdateInstaller.DownloadProgress(
            bytesDownloaded = 0L,
            totalBytes = data.response.file_size
        )

        scope.launch {
            // The server-provided download_url is used when present; otherwise the client builds
            // its default URL.
            val apkUrl = data.response.download_url ?: UpdateApiClient.buildDownloadUrl()
            when (val result = AppUpdateInstaller.downloadAndLaunchInstaller(
                context = context,
                downloadUrl = apkUrl,
                latestVersion = data.response.latest_version,
                expectedFileSize = data.response.file_size,
                onProgress = { progress ->
                    downloadProgress = progress
                }
            )) {
                // Example: 7,990,000 of 8,000,000 bytes becomes 8,000,000 of 8,000,000. With no
                // total, bytesDownloaded stays as it is and the total falls back to file_size.
                AppUpdateInstaller.LaunchResult.InstallerOpened -> {
                    // Keep dialog open until process ends.
                    // Show final progress as complete to make it obvious the download is done.
                    downloadProgress = downloadProgress?.let { progress ->
                        progress.copy(
                            bytesDownloaded = progress.totalBytes ?: progress.bytesDownloaded,
                            totalBytes = progress.totalBytes ?: data.response.file_size
                        )
                    }
                    statusMessage = "Installer dibuka. Lanjutkan proses instalasi."
                }

                // The flag makes the next ON_RESUME, normally on return from settings, retry the
                // install instead of running an update check.
                AppUpdateInstaller.LaunchResult.UnknownSourcesPermissionRequired -> {
                    pendingInstallAfterPermission = true
                    statusMessage = "Izinkan instalasi dari sumber ini di halaman pengaturan."
                }

                is AppUpdateInstaller.LaunchResult.Failed -> {
                    // Progress is cleared so the bar hides, and the installer's message is shown
                    // instead.
                    statusMessage = result.message
                    downloadProgress = null
                }
            }
            // This runs after every branch and re-enables Update; the dialog itself stays open in
            // all three cases.
            isPerformingUpdate = false
        }
    }

    // A Unit key runs this once each time the gate enters composition.
    LaunchedEffect(Unit) {
        Log.i(UPDATE_DEBUG_TAG, "Gate initialized: currentVersion=$currentAppVersionText")
        requestCheck(force = false)
    }

    // Keyed on lifecycleOwner, so the observer is moved if the owner changes; onDispose removes it
    // when leaving composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (pendingInstallAfterPermission) {
                    // Before Android O there is no per-app install permission, so the install is
                    // treated as allowed.
                    val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.packageManager.canRequestPackageInstalls()
                    } else true

                    if (allowed) {
                        pendingInstallAfterPermission = false
                        // Reads the current dialogData; if the dialog was dismissed in the
                        // meantime, no install starts.
                        val data = dialogData
                        if (data != null) {
                            startUpdateInstall(data)
                        }
                    } else {
                        // The flag is cleared on denial as well, so later resumes go back to
                        // normal checks instead of repeating this message.
                        pendingInstallAfterPermission = false
                        statusMessage = "Izin ditolak. Silakan ketuk Update untuk mencoba kembali."
                    }
                } else {
                    // An ordinary resume runs a normal check, still subject to the cooldown and
                    // the snooze.
                    requestCheck(force = false)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Box(modifier = Modifier) {
        content()

        // onLater records the dismissed version and sets the snooze. onExit only resets state
        // before finishing the activity stack. Neither callback is offered for the other update
        // type.
        dialogData?.let { currentData ->
            ModernUpdateDialog(
                appVersionText = currentData.appVersionText,
                updateInfo = currentData.response,
                isForce = currentData.isForce,
                isUpdating = isPerformingUpdate,
                statusMessage = statusMessage,
                downloadProgress = downloadProgress,
                onUpdate = {
                    startUpdateInstall(currentData)
                },
                onLater = {
                    val now = System.currentTimeMillis()
                    lastOptionalDismissedLatestVersion = currentData.response.latest_version
                    optionalSnoozeUntilMillis.longValue = now + OPTIONAL_SNOOZE_MILLIS
                    dialogData = null
                    statusMessage = null
                    isPerformingUpdate = false
                    downloadProgress = null

                    Log.i(UPDATE_DEBUG_TAG, "Gate dialog dismissed: snoozedUntil=${optionalSnoozeUntilMillis.longValue} latest=${currentData.response.latest_version ?: "-"}")
                },
                onExit = {
                    Log.i(UPDATE_DEBUG_TAG, "Gate exit requested (force update)")
                    statusMessage = null
                    isPerformingUpdate = false
                    downloadProgress = null
                    exitApp(context)
                }
            )
        }
    }
}

@Composable
private fun ModernUpdateDialog(
    appVersionText: String,
    updateInfo: AppUpdateCheckResponse,
    isForce: Boolean,
    isUpdating: Boolean,
    statusMessage: String?,
    downloadProgress: AppUpdateInstaller.DownloadProgress?,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onExit: () -> Unit
) {
    // The accent colour, background, icon and title all switch together on isForce.
    val accentColor = if (isForce) Color(0xFFD32F2F) else Color(0xFF00796B)
    val accentBackground = if (isForce) Color(0xFFFFEBEE) else Color(0xFFE0F2F1)
    val icon = if (isForce) Icons.Filled.Warning else Icons.Filled.SystemUpdate
    val title = if (isForce) "Update Wajib" else "Update Tersedia"

    val latestVersion = updateInfo.latest_version ?: "-"
    // Receives file_size as it is, which may be null.
    val sizeText = AppUpdateInstaller.formatFileSize(updateInfo.file_size)
    // A null changelog becomes empty, so the blank check below hides the text.
    val changelog = updateInfo.changelog?.trim().orEmpty()

    // Back press and outside taps are disabled for forced updates, and onDismissRequest also
    // ignores them, so a forced dialog only closes through Exit or a later response.
    Dialog(
        onDismissRequest = { if (!isForce) onLater() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = !isForce,
            dismissOnClickOutside = !isForce
        )
    ) {
        // usePlatformDefaultWidth = false lets the card set its own width at 88% of the window.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 10.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(22.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(color = accentBackground, shape = CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = title,
                        tint = accentColor,
                        modifier = Modifier.size(26.dp)
                    )
                }

                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                )

                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    UpdateInfoRow(label = "Versi saat ini", value = appVersionText)
                    UpdateInfoRow(label = "Versi terbaru", value = latestVersion)
                    UpdateInfoRow(label = "Ukuran file", value = sizeText)
                }

                if (changelog.isNotBlank()) {
                    Text(
                        text = changelog,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            lineHeight = 20.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        ),
                        textAlign = TextAlign.Start
                    )
                }

                // A blank message is treated like null, so neither the message nor the progress
                // block is drawn.
                val message = statusMessage?.takeIf { it.isNotBlank() }
                if (message != null) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = message,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = if (isUpdating) accentColor else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = if (isUpdating) FontWeight.SemiBold else FontWeight.Normal
                            )
                        )

                        // The bar shows while updating, or afterwards at 100%, which happens after
                        // the InstallerOpened branch filled in the progress. A null fraction gives
                        // an indeterminate bar.
                        if (downloadProgress != null && (isUpdating || downloadProgress.percent == 100)) {
                            val fraction = downloadProgress.fraction
                            if (fraction != null) {
                                LinearProgressIndicator(
                                    progress = { fraction },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            } else {
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            }

                            Text(
                                text = AppUpdateInstaller.formatProgressText(downloadProgress),
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(2.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Forced updates replace "Later" with an exit button, so there is no path that
                    // postpones the update.
                    if (isForce) {
                        OutlinedButton(
                            onClick = onExit,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Text("Keluar")
                        }
                    } else {
                        OutlinedButton(
                            onClick = onLater,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Text("Nanti Saja")
                        }
                    }

                    // Disabled while updating, and a spinner replaces the label, so the install
                    // cannot be started twice from the UI.
                    Button(
                        onClick = { onUpdate() },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        enabled = !isUpdating,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accentColor,
                            contentColor = Color.White
                        )
                    ) {
                        if (isUpdating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White
                            )
                        } else {
                            Text("Update", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/**
 * finishAffinity closes this activity and every activity below it in the same task; a context that
 * is not an Activity does nothing.
 */
private fun exitApp(context: Context) {
    val activity = context as? Activity
    if (activity != null) {
        activity.finishAffinity()
    }
}

/**
 * Sets the status to the downloading text and stores the progress. The total size is taken from
 * the update check when the download reports none.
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

/**
 * Ends a DisposableEffect by removing the given observer from the owner's lifecycle.
 */
private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
