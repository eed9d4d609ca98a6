/*
 * Forwards check-in inputs and Compose state holders to submitCheckIn unchanged and in the same
 * order. Selection, loading, error, the checked-in NIK sets, ancak text, search query and step are
 * shared with the calling UI, so updates made by submitCheckIn appear there directly.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.smart.harvestingapp.data.session.SessionStore
import java.util.Locale

/**
 * Most parameters are MutableState so the callee can update them; mandoran is read-only State,
 * while ancak and coord are plain values taken at call time, and coord may be null.
 */
internal suspend fun submitCheckInWithState(
    sessionStore: SessionStore,
    locale: Locale,
    context: Context,
    today: String,
    selectedAttendanceType: MutableState<String?>,
    selectedAttendanceDetail: MutableState<String?>,
    selectedEmployee: MutableState<EmployeeItem?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    selectedAsistensiSubtype: MutableState<String?>,
    targetKebun: MutableState<String?>,
    targetAfdeling: MutableState<String?>,
    evidencePhoto: MutableState<Bitmap?>,
    checkedInTodayNiks: MutableState<Set<String>>,
    checkedInTodayNiksNonBm: MutableState<Set<String>>,
    mandoran: State<String?>,
    checkedInTodayNiksForMandor: MutableState<Set<String>>,
    pendingTphSyncScope: MutableState<Pair<String, String>?>,
    ancakText: MutableState<String>,
    searchQuery: MutableState<String>,
    lastAncakLookupNik: MutableState<String?>,
    checkInStep: MutableState<AbsensiCheckInStep>,
    ancak: String,
    coord: String?
) {
    // Arguments are positional, so reordering parameters here or in submitCheckIn must be
    // mirrored; the three Set states and the many String? states share types and would compile
    // silently if swapped.
    submitCheckIn(
        sessionStore,
        locale,
        context,
        today,
        selectedAttendanceType,
        selectedAttendanceDetail,
        selectedEmployee,
        error,
        isLoading,
        selectedAsistensiSubtype,
        targetKebun,
        targetAfdeling,
        evidencePhoto,
        checkedInTodayNiks,
        checkedInTodayNiksNonBm,
        mandoran,
        checkedInTodayNiksForMandor,
        pendingTphSyncScope,
        ancakText,
        searchQuery,
        lastAncakLookupNik,
        checkInStep,
        ancak,
        coord
    )
}
