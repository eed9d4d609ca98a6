/*
 * Runs the first attendance load for a date by passing every argument unchanged to loadAbsensi,
 * fixing overlay to true.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.AttendanceDto
import com.smart.harvestingapp.data.session.SessionStore

suspend fun absensiInitialLoad(
  sessionStore: SessionStore,
  context: Context,
  api: ApiService,
  today: String,
  error: MutableState<String?>,
  isLoading: MutableState<Boolean>,
  isOffline: MutableState<Boolean>,
  currentAttendance: MutableState<AttendanceDto?>
) = loadAbsensi(
  sessionStore = sessionStore,
  context = context,
  api = api,
  today = today,
  error = error,
  isLoading = isLoading,
  isOffline = isOffline,
  currentAttendance = currentAttendance,
  overlay = true
)
