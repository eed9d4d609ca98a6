/*
 * Runs checkOutAbsensi with the shared attendance, error and loading states, then sends the screen
 * back to the check-out list.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.AttendanceDto
import com.smart.harvestingapp.data.session.SessionStore

import java.util.Locale

/** Checks out, then returns to the check-out list step. */
internal suspend fun absensiCheckOutAction(
  sessionStore: SessionStore,
  localeId: Locale,
  context: Context,
  today: String,
  currentAttendance: MutableState<AttendanceDto?>,
  error: MutableState<String?>,
  isLoading: MutableState<Boolean>,
  checkInStep: MutableState<AbsensiCheckInStep>
) {
  // Suspends until check-out returns; if it throws, the step change below is skipped.
  checkOutAbsensi(
    sessionStore = sessionStore,
    localeId = localeId,
    context = context,
    today = today,
    currentAttendance = currentAttendance,
    error = error,
    isLoading = isLoading
  )
  // Set on every normal return, whatever the call above wrote to error.
  checkInStep.value = AbsensiCheckInStep.CHECKOUT_LIST
}
