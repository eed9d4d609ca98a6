/*
 * Fetches the harvest report for one date and afdeling and returns its rows as maps. Every
 * non-success outcome becomes an empty list.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

class CekDoketReportTasks(
    private val date: String,
    private val afd: String,
    private val selectedKebun: MutableState<String>,
    private val api: ApiService
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Map<String, Any>> {
        // The same afd value is sent as both section and afdeling. fcba is read from the selected
        // kebun when invoke runs.
        val params = mapOf(
            "tanggal" to date,
            "fcba" to cekDoketScreenSelectedKebun(selectedKebun),
            "section" to afd,
            "afdeling" to afd
        )
        // A failed request is treated as an empty report; a cancellation is passed on.
        val res = runCatching { api.getHasilPanenReport(params) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Rows are returned only when the HTTP call succeeds and the body's success flag is true.
        // Null rows are dropped, and a missing data list also yields an empty list.
        return if (res != null && res.isSuccessful && res.body()?.success == true) {
            res.body()?.data?.filterNotNull() ?: emptyList()
        } else emptyList()
    }
}
