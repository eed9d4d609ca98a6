package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel

/**
 * Loads the pool items for noPeng, then swaps the list dialog for the detail dialog.
 */
private suspend fun loadPoolItems(
    vm: FormPengangkutanViewModel,
    context: Context,
    noPeng: String,
    isSubmitting: MutableState<Boolean>,
    poolItemsToSelect: MutableState<List<PengangkutanDto>>,
    showPoolListDialog: MutableState<Boolean>,
    showPoolDetailDialog: MutableState<Boolean>
) {
    isSubmitting.value = true
    val poolItems = vm.getPoolItems(context, noPeng)
    // Items are stored before the detail dialog opens, so it renders with this list.
    poolItemsToSelect.value = poolItems
    isSubmitting.value = false
    showPoolListDialog.value = false
    showPoolDetailDialog.value = true
}
