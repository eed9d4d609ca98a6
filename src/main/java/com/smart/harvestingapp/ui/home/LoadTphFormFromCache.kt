/*
 * Fills the Edit TPH form states for one point from cached JSON, preferring
 * sync_cache/tph_update.json over tph.json and falling back to the point's own fields. The files
 * are read and parsed on Dispatchers.IO, and the state writes happen after returning to the
 * caller's context.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Muat sync_cache/tph_update.json dan tph.json untuk tph.id, isi form (Edit TPH).
 */
internal suspend fun loadTphFormFromCache(
    context: Context,
    tphPoint: TphPoint,
    fcbaState: MutableState<String>,
    afdelingState: MutableState<String>,
    fieldcodeState: MutableState<String>,
    ancakState: MutableState<String>,
    luasState: MutableState<String>,
    bjrState: MutableState<String>,
    statusState: MutableState<String>,
    notesState: MutableState<String>
) {
    val cacheDir = File(context.filesDir, "sync_cache")
    val updateFile = File(cacheDir, "tph_update.json")
    val tphFile = File(cacheDir, "tph.json")
    val tphListType = object : TypeToken<List<TphDto>>() {}.type

    // Only one file is read: if tph_update.json exists but lacks this id or fails to parse,
    // tph.json is not tried and dto is null.
    val dto = withContext(Dispatchers.IO) {
        when {
            updateFile.exists() -> {
                runCatching {
                    val list = Gson().fromJson<List<TphDto>>(updateFile.readText(), tphListType).orEmpty()
                    list.find { it.id == tphPoint.id }
                }.getOrNull()
            }
            tphFile.exists() -> {
                runCatching {
                    val list = Gson().fromJson<List<TphDto>>(tphFile.readText(), tphListType).orEmpty()
                    list.find { it.id == tphPoint.id }
                }.getOrNull()
            }
            else -> null
        }
    }

    fcbaState.value = dto?.fcba ?: tphPoint.fcba ?: ""
    afdelingState.value = dto?.afdeling ?: tphPoint.section ?: ""
    fieldcodeState.value = dto?.fieldcode ?: tphPoint.fieldcode ?: ""
    ancakState.value = dto?.ancakno ?: tphPoint.notph ?: ""
    // Locale.US keeps the decimal separator a dot, so 3.456 becomes "3.46"; a missing value gives
    // "0.00".
    luasState.value = dto?.luas?.let { "%.2f".format(Locale.US, it) } ?: "0.00"
    bjrState.value = dto?.bjr?.let { "%.2f".format(Locale.US, it) } ?: "0.00"
    val status = dto?.status
    // Both the TRUE/FALSE and the active/inactive spellings are accepted; null or any other value
    // defaults to "active".
    val statusNormalized = when (status) {
        "TRUE", "active" -> "active"
        "FALSE", "inactive" -> "inactive"
        else -> "active"
    }
    statusState.value = statusNormalized
    notesState.value = dto?.notes ?: "Updated via App"
}
