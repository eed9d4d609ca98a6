/*
 * Calls resetForm first and then onComplete, so the callback sees the cleared form.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

fun FormPengangkutanViewModel.resetFormAndComplete(onComplete: () -> Unit) {
    resetForm()
    onComplete()
}
