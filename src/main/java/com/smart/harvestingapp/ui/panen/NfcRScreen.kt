/*
 * Compose screen that reads cards over NFC and clears part of their contents, with two tabs
 * choosing between reading and clearing. All screen state lives in Compose state variables.
 * armMode checks the host activity and NFC adapter before setting the armed mode, and a
 * DisposableEffect keyed on that mode turns the adapter's reader mode on or off. Tag taps arrive
 * in the reader callback off the main thread, call the tag helpers, and post each state change
 * back through runOnUiThread, which recomposes the tab content. Reading rearms itself while the
 * first tab is open, but a clear started from the second tab disarms after it finishes or fails,
 * so the button must be pressed again.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Owns all screen state. Only the selected tab goes through rememberSaveable and so survives
 * activity recreation; the armed mode, messages and card data use plain remember and start over.
 */
@Composable
fun NfcRScreen() {
    val context = LocalContext.current
    // May be null when findActivity finds no activity. armMode then shows a toast, and the
    // DisposableEffect leaves reader mode off.
    val activity = remember(context) { context.findActivity() }
    var selectedTabIndex by rememberSaveable { mutableIntStateOf(0) }
    // Null means no tap is expected: the DisposableEffect below leaves reader mode off, so taps
    // are ignored until something arms a mode again.
    var armedMode by remember { mutableStateOf<NfcRActionMode?>(null) }
    var statusMessage by remember { mutableStateOf("Pilih tab lalu aktifkan proses NFC.") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Shared by both tabs, so the identity from the last tap in either mode appears on whichever
    // tab is open.
    var lastIdentity by remember { mutableStateOf<PanenNfcIdentity?>(null) }
    var lastPayload by remember { mutableStateOf<String?>(null) }
    var lastSectorSnapshots by remember { mutableStateOf<List<NfcSectorSnapshot>>(emptyList()) }
    // Payload read just before a clear, used to show the card's original data while clearing runs;
    // set back to null when the clear ends or fails.
    var clearSourcePayload by remember { mutableStateOf<String?>(null) }
    // isClearing drives the progress card, and clearCompleted drives the success card, which stays
    // until the next arming of CLEAR.
    var isClearing by remember { mutableStateOf(false) }
    var clearCompleted by remember { mutableStateOf(false) }

    // Runs on first composition and whenever the tab or activity changes, but only the first tab
    // arms anything here; the clear tab waits for its button. Example: after launch READ is armed,
    // switching to tab 1 leaves READ, and returning to tab 0 skips the call; if CLEAR had been
    // armed, returning arms READ.
    LaunchedEffect(selectedTabIndex, activity) {
        if (selectedTabIndex == 0 && armedMode != NfcRActionMode.READ) {
            armMode(
                activity = activity,
                context = context,
                mode = NfcRActionMode.READ,
                onModeChange = { armedMode = it },
                onErrorChange = { errorMessage = it },
                onClearingChange = { isClearing = it },
                onClearCompletedChange = { clearCompleted = it },
                onStatusChange = { statusMessage = it }
            )
        }
    }

    // Keyed on armedMode, so each mode change disposes the previous effect (turning reader mode
    // off) and registers a fresh callback. When armedMode becomes null, reader mode simply stays
    // off.
    DisposableEffect(activity, armedMode) {
        val hostActivity = activity
        val nfcAdapter = hostActivity?.let { NfcAdapter.getDefaultAdapter(it) }

        // Any missing piece leaves reader mode off with a no-op dispose. isEnabled is checked only
        // when the effect starts, so turning NFC on later has no effect until a key changes.
        if (hostActivity == null || nfcAdapter == null || armedMode == null || !nfcAdapter.isEnabled) {
            onDispose { }
        } else {
            // Reader callbacks run off the main thread; state updates go through runOnUiThread.
            val callback = NfcAdapter.ReaderCallback { tag ->
                val currentMode = armedMode ?: return@ReaderCallback

                // Exceptions from the identity read or the clear write land in onFailure. Payload
                // reads are wrapped separately, so a failed payload read only yields null.
                runCatching {
                    when (currentMode) {
                        NfcRActionMode.READ -> {
                            // If the identity read throws, nothing is posted from this branch;
                            // only the onFailure update runs.
                            val identity = readPanenNfcIdentity(tag)
                            val payload = runCatching { readPanenPayloadFromTag(tag) }.getOrNull()

                            hostActivity.runOnUiThread {
                                lastIdentity = identity
                                lastPayload = payload
                                // Stays armed for reading only while the first tab is still
                                // selected. Assigning the same READ value leaves the effect key
                                // unchanged, so reader mode is not restarted.
                                armedMode = NfcRActionMode.READ.takeIf { selectedTabIndex == 0 }
                                errorMessage = null
                                // A payload read that threw (null) and a blank payload produce the
                                // same message.
                                statusMessage = if (payload.isNullOrBlank()) {
                                    "Kartu terbaca, tetapi payload sektor 2 kosong atau formatnya belum dikenali."
                                } else {
                                    "Kartu NFC berhasil dibaca."
                                }
                            }
                        }

                        NfcRActionMode.CLEAR -> {
                            // Read before any write so the clear tab can show the original data
                            // under "Data Awal" while clearing runs.
                            val originalPayload = runCatching { readPanenPayloadFromTag(tag) }.getOrNull()
                            // Runs before the clear, so if this throws, the card has not been
                            // written yet.
                            val identity = readPanenNfcIdentity(tag)
                            // First UI update of a clear: it shows the progress card and hides any
                            // earlier success card.
                            hostActivity.runOnUiThread {
                                lastIdentity = identity
                                clearSourcePayload = originalPayload
                                isClearing = true
                                clearCompleted = false
                                errorMessage = null
                                statusMessage = "Menghapus data NFC..."
                            }

                            // Sleeps on the reader callback thread, not the main thread, for 180
                            // ms between posting the clearing state and starting the write.
                            Thread.sleep(180)

                            // If this throws, the steps below are skipped and onFailure resets the
                            // clearing flags; clearCompleted stays false from the update above.
                            clearPanenPayloadOnTag(tag)
                            // Reads the card back after clearing; the result becomes lastPayload,
                            // which the read tab displays.
                            val payload = runCatching { readPanenPayloadFromTag(tag) }.getOrNull()
                            hostActivity.runOnUiThread {
                                lastIdentity = identity
                                lastPayload = payload
                                lastSectorSnapshots = emptyList()
                                clearSourcePayload = null
                                isClearing = false
                                clearCompleted = true
                                // Disarms after a successful clear, which disposes reader mode;
                                // clearing another card needs another button press.
                                armedMode = null
                                errorMessage = null
                                statusMessage = "Hapus berhasil."
                                Toast.makeText(
                                    context,
                                    "Kartu NFC berhasil dibersihkan.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }.onFailure { rawError ->
                    hostActivity.runOnUiThread {
                        // On the clear tab this disarms, so a failed clear also needs the button
                        // pressed again; on the read tab reading stays armed.
                        armedMode = NfcRActionMode.READ.takeIf { selectedTabIndex == 0 }
                        isClearing = false
                        clearSourcePayload = null
                        // Uses the exception's message as-is when there is one; the fixed text
                        // only covers a null message.
                        errorMessage = rawError.message ?: "Terjadi kesalahan saat memproses kartu NFC."
                        statusMessage = "Proses NFC gagal."
                    }
                }
            }

            // Listen for NFC-A, NFC-B, NFC-F and NFC-V tags.
            nfcAdapter.enableReaderMode(
                hostActivity,
                callback,
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V,
                null
            )

            // Exceptions from disabling reader mode are caught here, so they do not escape from
            // disposal.
            onDispose {
                runCatching { nfcAdapter.disableReaderMode(hostActivity) }
            }
        }
    }

    // The top bar shows no back button, and its back handler does nothing.
    Scaffold(
        topBar = {
            AppTopBar(
                title = "NFC Read/Clear Tag",
                onBackClick = {},
                showBackButton = false
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(Color(0xFFF5F7FA))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                Column {
                    // indicator and divider are emptied, so the selected tab is marked only by
                    // BookmarkTab's own gradient, shadow and underline.
                    TabRow(
                        selectedTabIndex = selectedTabIndex,
                        containerColor = Color.White,
                        contentColor = Color(0xFF00796B),
                        indicator = {},
                        divider = {}
                    ) {
                        // Index 0 is reading and 1 is clearing. This order must match the when
                        // branches below and the selectedTabIndex == 0 checks above.
                        listOf("Baca Data", "Hapus Data").forEachIndexed { index, title ->
                            BookmarkTab(
                                selected = selectedTabIndex == index,
                                onClick = { selectedTabIndex = index },
                                title = title,
                                icon = if (index == 0) {
                                    Icons.Filled.QrCodeScanner
                                } else {
                                    Icons.Filled.Nfc
                                }
                            )
                        }
                    }
                }
            }

            // Any index other than 0 falls into the clear branch.
            when (selectedTabIndex) {
                0 -> {
                    StatusCard(
                        title = "SILAHKAN TEMPELKAN KARTU NFC",
                        body = "Data akan langsung terbaca.",
                        containerColor = Color(0xFFECFDF5),
                        borderColor = Color(0xFFA7F3D0),
                        textColor = Color(0xFF065F46)
                    )

                    lastIdentity?.let {
                        NfcReaderIdentityCard(identity = it)
                    }

                    // Covers both cases where nothing has been read yet and where the card's
                    // payload was blank or failed to read.
                    if (lastPayload.isNullOrBlank()) {
                        StatusCard(
                            title = "DISPLAY DATA",
                            body = "Belum ada data",
                            containerColor = Color(0xFFFFFBEB),
                            borderColor = Color(0xFFFDE68A),
                            textColor = Color(0xFF92400E)
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // lastPayload!! is needed because delegated state cannot be
                            // smart-cast; the enclosing check already rules out null and blank.
                            NfcResumeTabulation(
                                payload = lastPayload!!,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 360.dp, max = 460.dp)
                            )
                            Text(
                                text = "✅ Data pada kartu berhasil dibaca.",
                                color = Color(0xFF059669),
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                        }
                    }
                }

                else -> {
                    StatusCard(
                        title = "Mode Hapus",
                        body = "Fungsi ini menghapus isi sektor 2 dan seluruh sektor setelahnya. Sektor identitas tidak disentuh.",
                        containerColor = Color(0xFFFEF2F2),
                        borderColor = Color(0xFFFECACA),
                        textColor = Color(0xFF991B1B)
                    )

                    // Arms CLEAR through the same checks as reading. Pressing it while CLEAR is
                    // already armed just sets CLEAR again and resets the clear flags.
                    Button(
                        onClick = {
                            armMode(
                                activity = activity,
                                context = context,
                                mode = NfcRActionMode.CLEAR,
                                onModeChange = { armedMode = it },
                                onErrorChange = { errorMessage = it },
                                onClearingChange = { isClearing = it },
                                onClearCompletedChange = { clearCompleted = it },
                                onStatusChange = { statusMessage = it }
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp, pressedElevation = 8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (armedMode == NfcRActionMode.CLEAR) {
                                Color(0xFFDC2626)
                            } else {
                                Color(0xFFEF4444)
                            }
                        )
                    ) {
                        // Shows a waiting label while CLEAR is armed. After a successful clear
                        // armedMode is null again, so the original label returns.
                        Text(
                            text = if (armedMode == NfcRActionMode.CLEAR) {
                                "⏳ Menunggu Tap NFC..."
                            } else {
                                "🗑️ Hapus Data NFC"
                            },
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 16.sp
                        )
                    }

                    lastIdentity?.let {
                        NfcReaderIdentityCard(identity = it)
                    }

                    // The success card takes priority over the original-data view.
                    // clearSourcePayload is null once a clear has finished anyway.
                    if (clearCompleted) {
                        DeleteSuccessHero()
                    } else if (!clearSourcePayload.isNullOrBlank()) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "Data Awal",
                                style = MaterialTheme.typography.titleMedium,
                                color = Color(0xFF1E293B),
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                            NfcResumeTabulation(
                                payload = clearSourcePayload!!,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 240.dp, max = 420.dp)
                            )
                        }
                    }

                    // Visible between the first and last UI update of a clear, below the original
                    // data.
                    if (isClearing) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = Color(0xFFFEF2F2)
                            ),
                            border = BorderStroke(1.dp, Color(0xFFFECACA)),
                            shape = RoundedCornerShape(14.dp),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.4.dp,
                                    color = Color(0xFFC4583F)
                                )
                                Text(
                                    text = "Membersihkan sektor 2 dan ngigliwer ke blok seterusnya...",
                                    modifier = Modifier.padding(start = 10.dp),
                                    color = Color(0xFFC4583F),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Checks the activity and NFC before arming. Each failed check shows a toast and returns without
 * touching any state, so the previous armed mode stays. On success it sets the mode, clears the
 * error and sets the status text. For CLEAR it also resets the clearing and completion flags,
 * which hides the success card from a previous clear.
 */
private fun armMode(
    activity: Activity?,
    context: Context,
    mode: NfcRActionMode,
    onModeChange: (NfcRActionMode?) -> Unit,
    onErrorChange: (String?) -> Unit,
    onClearingChange: (Boolean) -> Unit,
    onClearCompletedChange: (Boolean) -> Unit,
    onStatusChange: (String) -> Unit
) {
    // A null activity also gives a null adapter here, but the activity check runs first, so its
    // toast is the one shown.
    val nfcAdapter = activity?.let { NfcAdapter.getDefaultAdapter(it) }

    if (activity == null) {
        Toast.makeText(context, "Activity NFC tidak tersedia.", Toast.LENGTH_SHORT).show()
        return
    }

    if (nfcAdapter == null) {
        Toast.makeText(context, "Perangkat tidak mendukung NFC.", Toast.LENGTH_SHORT).show()
        return
    }

    // If NFC stays off, the LaunchedEffect calls this again each time the read tab is selected
    // while READ is not armed, so this toast repeats.
    if (!nfcAdapter.isEnabled) {
        Toast.makeText(context, "Aktifkan NFC terlebih dahulu.", Toast.LENGTH_SHORT).show()
        return
    }

    onModeChange(mode)
    onErrorChange(null)
    // Only CLEAR resets these, so arming READ leaves a finished clear's success card in place on
    // the clear tab.
    if (mode == NfcRActionMode.CLEAR) {
        onClearingChange(false)
        onClearCompletedChange(false)
    }
    onStatusChange(
        when (mode) {
            NfcRActionMode.READ -> "Mode baca aktif. Tempelkan kartu NFC untuk menampilkan isi kartu."
            NfcRActionMode.CLEAR -> "Mode hapus aktif. Tempelkan kartu NFC untuk membersihkan sektor 2 dan seterusnya."
        }
    )
}

/**
 * Draws one tab as a card rounded more at the top than the bottom. When selected it has a teal
 * vertical gradient, a white icon and text, a shadow and a short underline; otherwise it has a
 * flat light surface and grey text.
 */
@Composable
private fun BookmarkTab(
    selected: Boolean,
    onClick: () -> Unit,
    title: String,
    icon: ImageVector
) {
    Tab(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .shadow(
                elevation = if (selected) 8.dp else 0.dp,
                shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp, bottomStart = 4.dp, bottomEnd = 4.dp)
            )
    ) {
        // Transparent when selected, so the gradient drawn by the Column inside is what shows.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp, bottomStart = 4.dp, bottomEnd = 4.dp),
            color = if (selected) Color.Transparent else Color(0xFFF8FAFC),
            shadowElevation = if (selected) 6.dp else 0.dp,
            border = BorderStroke(1.dp, if (selected) Color(0xFF00796B) else Color(0xFFD1D5DB))
        ) {
            // The gradient goes on before the padding, so it also fills the padded area.
            Column(
                modifier = Modifier
                    .then(
                        if (selected) {
                            Modifier.background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(Color(0xFF00796B), Color(0xFF26A69A))
                                )
                            )
                        } else {
                            Modifier
                        }
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (selected) Color.White else Color(0xFF64748B)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = title,
                        color = if (selected) Color.White else Color(0xFF475569),
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Underline bar 60% of the tab's width, in white at 60% opacity.
                if (selected) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .height(2.dp)
                            .background(Color.White.copy(alpha = 0.6f))
                    )
                }
            }
        }
    }
}

/**
 * Bordered card with a bold title over body text, both in textColor. Callers pick a colour set per
 * state, for example green for the read prompt, amber for no data and red for clear mode.
 */
@Composable
private fun StatusCard(
    title: String,
    body: String,
    containerColor: Color,
    borderColor: Color,
    textColor: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, borderColor),
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = textColor,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = textColor,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Fixed confirmation card shown after a successful clear; the Column's End alignment places both
 * texts toward the trailing edge.
 */
@Composable
private fun DeleteSuccessHero() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFECFDF5)),
        border = BorderStroke(1.dp, Color(0xFFA7F3D0)),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "✅ Data NFC Anda telah dihapus.",
                        style = MaterialTheme.typography.labelLarge,
                        color = Color(0xFF0F6A29),
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    text = "Anda bisa melakukan penghapusan kembali dengan menekan tombol hapus, sebelumnya tempelkan terlebih dahulu kartu NFC yang gagal dihapus.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF4A7A4A)
                )
            }
        }
    }
}

/**
 * Shows the card ID, FCBA and UID from the identity, printing "-" for null or blank values.
 */
@Composable
private fun NfcReaderIdentityCard(identity: PanenNfcIdentity) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB)),
        border = BorderStroke(1.dp, Color(0xFFFDE68A)),
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "🏷️ Identitas Kartu NFC",
                    style = MaterialTheme.typography.labelLarge,
                    color = Color(0xFF92400E),
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Card ID: ${identity.cardId?.ifBlank { "-" } ?: "-"}",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF78350F)
            )
            Text(
                text = "FCBA: ${identity.fcba?.ifBlank { "-" } ?: "-"}",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF78350F)
            )
            // uidHex is non-nullable, so only the blank case needs the "-" fallback.
            Text(
                text = "UID: ${identity.uidHex.ifBlank { "-" }}",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF78350F)
            )
        }
    }
}

/**
 * Renders one sector snapshot: a header with sectorIndex, then one shaded box per block with its
 * index, hex text and ASCII text. The hex and ASCII lines use a monospace font so characters line
 * up.
 */
@Composable
private fun SectorDumpCard(snapshot: NfcSectorSnapshot) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Sektor ${snapshot.sectorIndex}",
                style = MaterialTheme.typography.titleSmall,
                color = Color(0xFF0F172A),
                fontWeight = FontWeight.Bold
            )

            // Blocks are drawn in list order; an empty list leaves only the header.
            snapshot.blocks.forEach { block ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(Color(0xFFF8FAFC), RoundedCornerShape(8.dp))
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = "Block ${block.blockIndex}",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color(0xFF475569),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = block.hex,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF1E293B),
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = block.ascii,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF64748B),
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
