/*
 * Loads the locally stored harvest records and keeps only those dated from the first of
 * startDate's month through startDate that also match the estate, afdeling and kemandoran filters,
 * then publishes them to list. Every filter value is read from its state once, before the records
 * are loaded, so later edits to those states do not affect a run that has already started.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.HarvestingDto

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun loadLocalFilteredPanen(
    context: Context,
    startDate: MutableState<Long>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    list: MutableState<List<HarvestingDto>>
) {
    val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID"))
    val baseDateStr = dateFmt.format(Date(startDate.value))
    // The first seven characters of the yyyy-MM-dd string are its yyyy-MM part, which becomes the
    // lower bound of the date window.
    val monthPrefix = baseDateStr.substring(0, 7)
    val effectiveFcba = resolveEffectivePanenFcba(selectedKebun.value, sessionFcba.value, userLevel.value)
    val level = userLevel.value
    // MGR, KSI and ADM users keep the afdeling exactly as selected, so a blank selection matches
    // every afdeling.
    val fixedAfdelingSet = level.equals("MGR", true) || level.equals("KSI", true) || level.equals("ADM", true)
    var sessF = selectedAfdeling.value
    // Non-managerial levels fall back to their session afdeling when none is selected
    if (!fixedAfdelingSet) {
        sessF = if (sessF.isBlank()) sessionAfdeling.value else sessF
    }
    val kem = selectedKemandoran.value.trim()

    val all = PanenLocalStore.loadLocalPanen(context)
    // Keep entries from the first of the selected month up to the selected date that match the active filters
    val filtered = all.filter { dto ->
        val ymd = extractYmd(dto.tanggal).orEmpty()
        val localFcba = dto.fcba?.trim().orEmpty()
        val localAfdeling = dto.afdeling?.trim().orEmpty()
        val localKemandoran = dto.kemandoran?.trim().orEmpty()
        // Comparing text works because zero-padded yyyy-MM-dd strings sort in date order, and a
        // record whose date gives no value becomes empty text, which falls below the lower bound.
        val dateOk = ymd >= "$monthPrefix-01" && ymd <= baseDateStr
        // A blank filter matches every record, and non-blank values match regardless of letter
        // case.
        val fcbaOk = effectiveFcba.isBlank() || localFcba.equals(effectiveFcba, true)
        val afdelingOk = sessF.isBlank() || localAfdeling.equals(sessF, true)
        // Both sides are normalized before comparing, so the selected value and the stored value
        // need not be written the same way.
        val kemandoranOk = kem.isBlank() || normalizeKemandoran(localKemandoran) == normalizeKemandoran(kem)
        dateOk && fcbaOk && afdelingOk && kemandoranOk
    }
    list.value = filtered
}
