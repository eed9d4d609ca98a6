/*
 * Lists the screens the attendance check-in flow can show.
 */
package com.smart.harvestingapp.ui.absensi

internal enum class AbsensiCheckInStep {
    DASHBOARD,
    CHECKOUT_LIST,
    PILIH_TIPE,
    FORM_ANTAR_KEBUN,
    FORM_ANTAR_AFD,
    SCAN_QR,
    FOTO,
    KONFIRMASI,
}
