/*
 * Empties the view model's scannedItems collection in place.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

fun FormPengangkutanViewModel.clearScannedItems() {
    scannedItems.clear()
}
