package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private suspend fun submitCheckout(
    nik: String,
    localeId: Locale,
    context: Context,
    row: Map<String, Any?>,
    selectedDate: MutableState<String>,
    messageDialog: MutableState<Pair<String, String>?>,
    processingNiks: MutableState<Set<String>>,
    fcbaState: androidx.compose.runtime.State<String>,
    levelState: androidx.compose.runtime.State<String>,
    afdelingState: androidx.compose.runtime.State<String>,
    gangState: androidx.compose.runtime.State<String>,
    searchQuery: MutableState<String>,
    items: MutableState<List<Map<String, Any?>>>
) {
    // runCatching catches any failure, so the NIK is still released and the list still reloads
    // after an error.
    runCatching {
        // Checkout time comes from the device clock and is formatted with localeId.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", localeId).format(Date())
        val coord = getCoordinate(context)
        // The selected date value is passed on as the local attendance id.
        val localId = selectedDate.value
        val id = parseLocalServerId(row["id"])
        updateLocalAttendanceForCheckout(context, localId, nik, now, coord, id)
    }.onFailure { e ->
        messageDialog.value = "Checkout gagal" to (e.message ?: "Gagal melakukan checkout.")
    }
    processingNiks.value = processingNiks.value - nik
    absensiCheckoutListScreenReload(
        context,
        fcbaState,
        levelState,
        afdelingState,
        gangState,
        selectedDate,
        searchQuery,
        items
    )
}
