package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.smart.harvestingapp.data.network.PengangkutanDto

/**
 * Checkbox handler of a pool row: checking adds the item to the selection once, unchecking removes it.
 */
class ItemCheckToggle(
    private val selectedItems: SnapshotStateList<PengangkutanDto>,
    private val item: PengangkutanDto
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (!checked) selectedItems.remove(item) else if (item !in selectedItems) selectedItems.add(item)
    }
}
