/*
 * Shows one harvest doket read-only and offers four menu actions on it. The record lives in
 * currentHarvest, which is reset whenever a different harvest object is passed. Every row, the
 * share text, the print job and the NFC payload read it through h, so a value the download or
 * card-sync helpers set into it redraws the screen. The photo is loaded once per document number
 * in a LaunchedEffect: the local file when it exists, otherwise a server download on the IO
 * dispatcher, with isDownloadingImage driving the spinner. A verified NFC write passes its card id
 * to updateAndSyncPanenCard, the same call the sync menu item makes with the stored card_id.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One doket with its photo (the local file, else downloaded from the server) and the actions
 * Cetak Ulang, Bagikan Struk, Tulis ke NFC and Sinkronisasi Data (its card_id to the server).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoketPanenDetailScreen(harvest: HarvestingDto, api: ApiService, onBack: () -> Unit) {
    val context = LocalContext.current
    val sessionStore = remember { SessionStore(context) }
    val scope = rememberCoroutineScope()
    // Keyed on harvest, so passing another HarvestingDto object starts again from it and drops any
    // value the helpers stored for the previous one.
    val currentHarvest = remember(harvest) { mutableStateOf(harvest) }
    // Stays null until a photo is decoded; the documentation section picks between the image, a
    // spinner and the no-photo text from this and isDownloadingImage.
    val loadedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isDownloadingImage = remember { mutableStateOf(false) }
    val isPrinting = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val showNfc = remember { mutableStateOf(false) }
    // Read on every recomposition, so the rows and the menu lambdas rebuilt with them use whatever
    // record currentHarvest holds at that moment.
    val h = currentHarvest.value

    // Keyed on the document number rather than the object, so recompositions and a new object with
    // the same nodokumen do not reload the photo; it reads the harvest parameter, not
    // currentHarvest.
    LaunchedEffect(harvest.nodokumen) {
        // A path counts only when it is non-blank and the file still exists, so a deleted photo
        // falls back to the server copy in images; when both are missing nothing is loaded and
        // Foto tidak tersedia is shown.
        val localPath = harvest.local_image_path?.takeIf { it.isNotBlank() && File(it).exists() }
        if (localPath != null) {
            withContext(Dispatchers.IO) { decodeBitmapForPanen(localPath, loadedBitmap) }
        } else if (!harvest.images.isNullOrBlank()) {
            // Set on the main thread before switching to IO so the spinner appears at once; the
            // flag itself is handed to the download helper.
            isDownloadingImage.value = true
            withContext(Dispatchers.IO) {
                downloadPanenImage(sessionStore, harvest.images, api, context, harvest.nodokumen, currentHarvest, loadedBitmap, isDownloadingImage)
            }
        }
    }

    // Wraps a nullable field in a fresh MutableState with null turned into "", because the print
    // helper takes form states; each call makes a new state, so printing cannot change what this
    // screen shows.
    fun state(value: String?) = mutableStateOf(value.orEmpty())
    // Reprints from the record as it was when this function was built: the scope fields come from
    // h, h is passed as the record, and the last state, which the form fills with its saved draft
    // id, is null here.
    fun reprint() = scope.launch {
        printHarvestingToBluetooth(
            context, isPrinting, h.fcba.orEmpty(), h.afdeling.orEmpty(), h.tph.orEmpty(), h.fieldcode.orEmpty(),
            h.nama_karyawan_kerani.orEmpty(), h.kode_karyawan_kerani.orEmpty(), h.kemandoran.orEmpty(), h,
            state(h.nodokumen), state(h.tanggal), state(h.noancak), state(h.kode_karyawan), state(h.nama_karyawan),
            state(h.output), state(h.mentah), state(h.overripe), state(h.busuk), state(h.busuk2), state(h.buahkecil),
            state(h.parteno), state(h.parteno50plus), state(h.tangkaipanjang), state(h.brondol), state(h.alasbrondol),
            mutableStateOf(null)
        )
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Detail Doket Panen", color = Color.White, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack, content = DoketPanenDetailScreenSingletons.backIcon) },
            actions = {
                Box {
                    // The menu state is local to this screen, and every item closes the menu
                    // before it runs its action.
                    IconButton(onClick = { menuOpen.value = true }, content = DoketPanenDetailScreenSingletons.moreIcon)
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        DropdownMenuItem(text = DoketPanenDetailScreenSingletons.reprintText, leadingIcon = DoketPanenDetailScreenSingletons.printIcon,
                            onClick = { menuOpen.value = false; reprint() })
                        DropdownMenuItem(text = DoketPanenDetailScreenSingletons.shareText, leadingIcon = DoketPanenDetailScreenSingletons.shareIcon,
                            onClick = {
                                menuOpen.value = false
                                val text = "Doket ${h.nodokumen}\n${h.tanggal} ${h.fcba}/${h.afdeling} Blok ${h.fieldcode} TPH ${h.tph}\n" +
                                    "${h.kode_karyawan} ${h.nama_karyawan}\nJanjang ${h.output}, Brondolan ${h.brondol}"
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                                runCatching { context.startActivity(Intent.createChooser(send, "Bagikan Struk").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            })
                        DropdownMenuItem(text = DoketPanenDetailScreenSingletons.nfcText, leadingIcon = DoketPanenDetailScreenSingletons.nfcIcon,
                            onClick = { menuOpen.value = false; showNfc.value = true })
                        DropdownMenuItem(text = DoketPanenDetailScreenSingletons.syncText, leadingIcon = DoketPanenDetailScreenSingletons.refreshIcon,
                            onClick = {
                                menuOpen.value = false
                                val cardId = h.card_id.orEmpty()
                                if (cardId.isNotBlank()) scope.launch { updateAndSyncPanenCard(context, h.nodokumen.orEmpty(), cardId, currentHarvest, api) }
                            })
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF00796B))
        )
    }) { innerPadding ->
        LazyColumn(Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp)) {
            item(content = DoketPanenDetailScreenSingletons.dataHeader)
            item {
                DetailRow("No. Dokumen", h.nodokumen)
                DetailRow("Tanggal", h.tanggal)
                DetailRow("Pemanen", "${h.kode_karyawan.orEmpty()} ${h.nama_karyawan.orEmpty()}")
                DetailRow("FCBA / Afdeling", "${h.fcba.orEmpty()} / ${h.afdeling.orEmpty()}")
                DetailRow("Blok / TPH / Ancak", "${h.fieldcode.orEmpty()} / ${h.tph.orEmpty()} / ${h.noancak.orEmpty()}")
                DetailRow("Status", h.status_harvesting)
                DetailRow("Card ID", h.card_id)
            }
            item(content = DoketPanenDetailScreenSingletons.documentationHeader)
            item {
                val bmp = loadedBitmap.value
                when {
                    // The bitmap is checked before the spinner flag, so a decoded photo is shown
                    // even while isDownloadingImage is still true.
                    bmp != null -> Image(bmp.asImageBitmap(), contentDescription = "Foto Doket", modifier = Modifier.fillMaxWidth().height(200.dp))
                    isDownloadingImage.value -> CircularProgressIndicator()
                    else -> Text("Foto tidak tersedia")
                }
            }
            item(content = DoketPanenDetailScreenSingletons.harvestHeader)
            item {
                DetailRow("Janjang", h.output)
                DetailRow("Brondolan", h.brondol)
                DetailRow("Hitung AI", h.output_ai)
            }
            item(content = DoketPanenDetailScreenSingletons.qualityHeader)
            item {
                DetailRow("Mentah", h.mentah)
                DetailRow("Lewat Masak", h.overripe)
                DetailRow("Busuk", "${h.busuk.orEmpty()} / ${h.busuk2.orEmpty()}")
                DetailRow("Buah Kecil", h.buahkecil)
                DetailRow("Parteno", "${h.parteno.orEmpty()} / ${h.parteno50plus.orEmpty()}")
                DetailRow("Tangkai Panjang", h.tangkaipanjang)
            }
            item(content = DoketPanenDetailScreenSingletons.otherHeader)
            item {
                DetailRow("Alas Brondol", h.alasbrondol)
                DetailRow("Lokasi", h.location)
            }
        }
    }

    // The dialog stays open after a verified write; onWritten only starts the card-id sync in the
    // screen's scope, and showNfc is cleared through the dialog's onDismiss.
    if (showNfc.value) {
        PanenNfcWriteDialog(
            payload = panenCardPayload(h),
            onDismiss = { showNfc.value = false },
            onWritten = { cardId -> scope.launch { updateAndSyncPanenCard(context, h.nodokumen.orEmpty(), cardId, currentHarvest, api) } }
        )
    }
}

@Composable
private fun DetailRow(label: String, value: String?) {
    // Label and value split the row 45:55 by weight.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, modifier = Modifier.weight(0.45f), color = Color(0xFF64748B))
        // Null and blank both show -: kode_karyawan and nama_karyawan both null give " ", which is
        // blank, so the Pemanen row shows -; a partly empty pair such as " / " is not blank and is
        // shown as it is.
        Text(value?.ifBlank { "-" } ?: "-", modifier = Modifier.weight(0.55f), fontWeight = FontWeight.Medium)
    }
}
