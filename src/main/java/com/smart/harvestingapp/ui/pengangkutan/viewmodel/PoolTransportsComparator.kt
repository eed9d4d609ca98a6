package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.smart.harvestingapp.data.network.PengangkutanDto

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Comparator for sorting pool transports (newest first)
 */
private class PoolTransportsComparator<T> : Comparator<PengangkutanDto> {
    override fun compare(a: PengangkutanDto, b: PengangkutanDto): Int {
        // Swapped arguments put later dates first and entries with null tanggal last.
        return compareValues(b.tanggal, a.tanggal) // Newest first
    }
}
