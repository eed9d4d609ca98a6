/*
 * Finishes an employee sync by reloading the cached employees into the shared state, then showing
 * errorMsg as a long toast or setting the success message for the dialog.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Reloads the cached employees and reports the result of the employee sync. */
suspend fun syncEmployeeDataDone(
  context: Context,
  errorMsg: String?,
  employeeCache: MutableState<List<EmployeeItem>>,
  isMgr: Boolean,
  kebun: State<String?>,
  afdeling: State<String?>,
  syncSuccessDialogMessage: MutableState<String>
) {
  // The reload runs before errorMsg is checked, so the shared list is refreshed on failure too.
  val list = loadEmployeeCache(context)
  employeeCache.value = list
  if (errorMsg != null) {
    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
  } else {
    val parts = mutableListOf<String>()
    kebun.value?.takeIf { it.isNotBlank() }?.let { parts.add("FCBA=$it") }
    // Null or blank values are left out, and managers never get the AFD part.
    if (!isMgr) afdeling.value?.takeIf { it.isNotBlank() }?.let { parts.add("AFD=$it") }
    // With kebun "K1" and afdeling "A2" for a non-manager this gives " FCBA=K1, AFD=A2". With no
    // parts it is empty, giving "Data Karyawan berhasil diperbaharui".
    val scope = if (parts.isNotEmpty()) " ${parts.joinToString(", ")}" else ""
    syncSuccessDialogMessage.value = "Data Karyawan$scope berhasil diperbaharui"
  }
}
