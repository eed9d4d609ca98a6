package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)

    private val scannedItems: SnapshotStateList<HarvestData> = mutableStateListOf()

    private val sessionDraftItems: SnapshotStateList<PengangkutanDto> = mutableStateListOf()

    private fun normalizeAfdCode(afd: String?): String {
        val raw = afd?.trim().orEmpty()
        val clean =
            raw.lowercase()
                .replace("afdeling", "")
                .replace("afd", "")
                .replace("section", "")
                .replace("sec", "")
                .replace(Regex("[^a-z0-9]"), "")
        // Takes the first digit run without leading zeros, so "Afd 007" gives "7". With no digits,
        // the remaining letters are returned.
        return Regex("\\d+").find(clean)?.value?.trim()?.trimStart('0') ?: clean.trim()
    }

    private fun extractBlokFromDocNum(docNum: String?): String {
        val clean = docNum?.trim().orEmpty()
        if (clean.contains("/")) {
            val parts = clean.split("/")
            // The third slash-separated segment is the blok. Otherwise the result is "-".
            if (parts.size >= 3) return parts[2]
        }
        return "-"
    }

    private fun cleanAfdToTwoDigits(afd: String?): String {
        val raw = afd?.trim().orEmpty()
        val clean =
            raw.lowercase()
                .replace("afdeling", "")
                .replace("afd", "")
                .replace("section", "")
                .replace("sec", "")
                .replace(Regex("[^a-z0-9]"), "")
        val num = Regex("\\d+").find(clean)?.value.orEmpty()
        if (num.isBlank()) return "01"
        // Keeps the last two digits, so "3" gives "03" and "123" gives "23". Input with no digits
        // gives "01".
        return num.padStart(2, '0').takeLast(2)
    }

    // Number layout: fcba + type + two-digit afdeling + MM + yy + five-digit running number.
    suspend fun getPlannedNoPengangkutan(context: Context): String {
        val recentScan = scannedItems.firstOrNull()
        val recentDraft = sessionDraftItems.firstOrNull()
        val activeFcba = sessionStore.fcbaFlow.first().orEmpty()
        val activeAfd = sessionStore.afdelingFlow.first().orEmpty()

        // The first scanned item wins, then the first draft, then the session value.
        val fcba =
            (recentScan?.kebun ?: recentDraft?.fcba)?.trim()?.uppercase()?.ifBlank { null } ?: activeFcba
        val afd =
            (recentScan?.afdeling ?: recentDraft?.afdeling)?.trim()?.ifBlank { null } ?: activeAfd
        val bb = cleanAfdToTwoDigits(afd)

        val x = getSelectedType().trim().ifBlank { "1" }

        val date = Date()
        val mmFormat = SimpleDateFormat("MM", Locale.getDefault())
        val yyFormat = SimpleDateFormat("yy", Locale.getDefault())
        val mm = mmFormat.format(date)
        val yy = yyFormat.format(date)

        val allLocal = PengangkutanLocalStore.loadLocal(context)
        val currentMonthStr = mm + yy

        // MMyy sits just before the five-digit running number at the end.
        val monthlyData =
            allLocal.filter { p ->
                val document = p.nopengangkutan ?: ""
                // Shorter numbers are skipped, which also keeps the substring below in range.
                if (document.length < 12) {
                    false
                } else {
                    // Characters nine to five from the end hold the MMyy, so only numbers issued
                    // in the current month and year count toward the sequence.
                    val mmYyInDoc = document.substring(document.length - 9, document.length - 5)
                    mmYyInDoc == currentMonthStr
                }
            }
        val last5 =
            monthlyData.mapNotNull {
                // Numbers whose last five characters are not digits are ignored.
                it.nopengangkutan?.takeLast(5)?.toIntOrNull()
            }

        val maxSeq = if (last5.isEmpty()) 0 else last5.maxOrNull() ?: 0

        val nextXXXXX = (maxSeq + 1).toString().padStart(5, '0')

        return "$fcba$x$bb$mm$yy$nextXXXXX"
    }

}
