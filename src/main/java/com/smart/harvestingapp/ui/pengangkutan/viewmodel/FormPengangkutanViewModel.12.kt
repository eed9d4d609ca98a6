package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * AndroidViewModel keeps the Application context, so no Activity is held.
 */
class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    // Pairs a block and its planting year with its BJR value and aggregated item
    private data class ItemWithBjr(
        val blok: String,
        val plantingYear: String,
        val bjr: Double,
        val item: AggregatedItem
    )

    /**
     * Duplicate scans are split by where the earlier copy sits: draft or local.
     */
    enum class ScanValidationResult {
        SUCCESS,
        DUPLICATE_IN_DRAFT,
        DUPLICATE_IN_LOCAL,
        INVALID
    }
}
