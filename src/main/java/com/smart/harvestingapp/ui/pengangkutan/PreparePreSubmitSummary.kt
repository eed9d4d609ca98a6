package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.PreSubmitSummary

private suspend fun preparePreSubmitSummary(
    vm: FormPengangkutanViewModel,
    context: Context,
    isSubmitting: MutableState<Boolean>,
    preSubmitSummary: MutableState<PreSubmitSummary?>
) {
    isSubmitting.value = true
    try {
        val summary = vm.preparePreSubmitSummary(context)
        preSubmitSummary.value = summary
    } catch (e: Exception) {
        // On failure preSubmitSummary keeps its previous value, and only this toast reports the
        // error.
        Toast.makeText(context, "Gagal memproses data: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success or failure, so the busy flag never stays set.
        isSubmitting.value = false
    }
}
