/*
 * Looks up an employee's ancak by NIK through fetchAncakFromServer, scoped by the user's fcba,
 * afdeling and gang code plus the current mandoran and position (null becomes empty), then writes
 * it into shared Compose state and clears the fetching flag.
 */
package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.smart.harvestingapp.data.network.ApiService

// Fills the ancak field from the server only when it is still empty.
suspend fun fetchAncakForEmployee(
    employee: EmployeeItem,
    userFcba: String,
    userAfdeling: String,
    userGangCode: String,
    mandoran: State<String?>,
    position: State<String?>,
    api: ApiService,
    ancakText: MutableState<String>,
    isFetchingAncak: MutableState<Boolean>
) {
    try {
        val fetched = fetchAncakFromServer(
            api = api,
            nik = employee.nik,
            userFcba = userFcba,
            userAfdeling = userAfdeling,
            userGangCode = userGangCode,
            mandoran = mandoran.value ?: "",
            position = position.value ?: ""
        )
        // The emptiness check runs after the network call returns, so text entered meanwhile is
        // kept; a null or blank result changes nothing.
        if (!fetched.isNullOrBlank() && ancakText.value.isBlank()) {
            ancakText.value = fetched
        }
    } finally {
        // Runs even when the lookup throws, and the exception still propagates; the flag is only
        // cleared here, never raised.
        isFetchingAncak.value = false
    }
}
