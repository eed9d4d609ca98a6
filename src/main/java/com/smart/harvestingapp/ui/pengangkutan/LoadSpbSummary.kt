/*
 * Asks the view model for a summary of a group of items, then publishes the summary and that group
 * to Compose state, with a loading flag held around the call.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.PreSubmitSummary

suspend fun loadSpbSummary(
    vm: FormPengangkutanViewModel,
    context: Context,
    groupItems: List<PengangkutanDto>,
    isDialogLoading: MutableState<Boolean>,
    activeSpbSummary: MutableState<PreSubmitSummary?>,
    activeSpbItems: MutableState<List<PengangkutanDto>>
) {
    isDialogLoading.value = true
    try {
        val summary = vm.getSummaryForCompletedTransport(context, groupItems)
        activeSpbSummary.value = summary
        // The items are set only after the summary succeeds, so a failure leaves both earlier
        // values as they were.
        activeSpbItems.value = groupItems
    } catch (e: Exception) {
        Toast.makeText(context, "Gagal memuat rekap: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on both success and failure, so the loading flag is cleared even after an
        // error.
        isDialogLoading.value = false
    }
}
