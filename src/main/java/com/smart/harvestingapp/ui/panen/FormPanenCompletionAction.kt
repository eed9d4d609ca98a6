package com.smart.harvestingapp.ui.panen

/**
 * Private to this file, so no other file can refer to these actions.
 */
private enum class FormPanenCompletionAction {
    PRINT,
    NFC
}
