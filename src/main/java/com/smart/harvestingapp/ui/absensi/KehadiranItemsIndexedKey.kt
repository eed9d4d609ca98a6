package com.smart.harvestingapp.ui.absensi

/** Kunci item per indeks untuk `itemsIndexed(key = ...)`. */
private class KehadiranItemsIndexedKey(
    private val items: List<Map<String, Any?>>,
    private val key: (Int, Map<String, Any?>) -> Any
) : Function1<Int, Any> {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
