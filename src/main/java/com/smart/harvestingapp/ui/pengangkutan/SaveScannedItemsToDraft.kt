package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.widget.Toast

import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel

private suspend fun saveScannedItemsToDraft(
    vm: FormPengangkutanViewModel,
    context: Context
) {
    // toList() iterates a snapshot, so saveToDraft cannot disturb the loop by changing
    // scannedItems.
    vm.scannedItems.toList().forEach { data ->
        vm.saveToDraft(context, data)
    }
    vm.scannedItems.clear()
    Toast.makeText(context, "Data disimpan ke Draft", Toast.LENGTH_SHORT).show()
}
