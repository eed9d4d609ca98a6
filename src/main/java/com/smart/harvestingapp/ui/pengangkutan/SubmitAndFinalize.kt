package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.PreSubmitSummary

private suspend fun submitAndFinalize(
    vm: FormPengangkutanViewModel,
    context: Context,
    summary: PreSubmitSummary,
    isSubmitting: MutableState<Boolean>,
    onFinish: (String, String) -> Unit
) {
    isSubmitting.value = true
    try {
        // Read before submitting, so onFinish gets the type from submit time even if it changes
        // during the call.
        val transportType = vm.selectedType
        val noPengangkutan = summary.noPengangkutan

        // Panggil submitAndFinalize dari ViewModel
        vm.submitAndFinalize(context, noPengangkutan) {
            onFinish(summary.noPengangkutan, transportType)
        }

    } catch (e: Exception) {
        Toast.makeText(context, "Gagal menyimpan data: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Cleared once vm.submitAndFinalize returns or throws, whether or not onFinish was called.
        isSubmitting.value = false
    }
}
