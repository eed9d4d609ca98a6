/*
 * Counts distinct, non-blank SPB numbers stored locally for today's scope and writes that count
 * into spbCount. Some levels widen the scope by dropping the afdeling or kerani filter.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.util.normalizeSyncLevel

internal suspend fun loadSpbCount(
    level: String,
    normalizedFcba: String,
    normalizedAfdeling: String,
    context: Context,
    today: String?,
    idkaryawanState: State<String?>,
    spbCount: MutableState<Int>
) {

    val normalizedLevel = normalizeSyncLevel(level)
    // Levels MGR, KSI and ADM (case-insensitive) pass an empty afdeling instead of
    // normalizedAfdeling.
    val afdeling = if (listOf("MGR", "KSI", "ADM").any { normalizedLevel.equals(it, true) }) "" else normalizedAfdeling
    val idkaryawan = idkaryawanState.value?.trim().orEmpty()
    // For example, level AST passes an empty kerani id, while a level outside this list passes the
    // trimmed idkaryawan.
    val targetKerani = if (listOf("AST", "MD1", "MGR", "KSI", "ADM", "KRT", "MDP").any { normalizedLevel.equals(it, true) }) "" else idkaryawan

    // today must be non-null, or this line throws.
    val localSpb = PengangkutanLocalStore.loadLocalForScope(context, today!!, normalizedFcba, afdeling, targetKerani)
    // Repeated nospb values count once: entries A, A, B and a blank one give 2.
    spbCount.value = localSpb.filter { !it.nospb.isNullOrBlank() }.map { it.nospb!! }.distinct().size
}
