package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel

private suspend fun validateScannedItem(
    vm: FormPengangkutanViewModel,
    data: HarvestData,
    context: Context,
    showDraftDuplicateDialog: MutableState<Boolean>,
    showLocalDuplicateDialog: MutableState<Boolean>
) {
    // Only the dialog flags and a toast are set here. Any change to the scanned list is left to
    // validateAndAddScannedItem.
    when (vm.validateAndAddScannedItem(data, context)) {
        FormPengangkutanViewModel.ScanValidationResult.DUPLICATE_IN_DRAFT -> {
            showDraftDuplicateDialog.value = true
        }
        FormPengangkutanViewModel.ScanValidationResult.DUPLICATE_IN_LOCAL -> {
            showLocalDuplicateDialog.value = true
        }
        FormPengangkutanViewModel.ScanValidationResult.INVALID -> {
            Toast.makeText(context, "Data QR tidak valid", Toast.LENGTH_SHORT).show()
        }
        // No dialog or toast on success.
        FormPengangkutanViewModel.ScanValidationResult.SUCCESS -> {
            // Sukses
        }
    }
}
