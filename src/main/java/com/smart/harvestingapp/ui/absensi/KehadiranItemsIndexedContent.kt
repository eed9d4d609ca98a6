package com.smart.harvestingapp.ui.absensi

/** Tipe konten item untuk `itemsIndexed`; selalu null. */
private class KehadiranItemsIndexedContent(private val items: List<Map<String, Any?>>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
