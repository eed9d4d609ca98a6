package com.smart.harvestingapp.ui.absensi

import com.google.gson.reflect.TypeToken

/**
 * Subclass keeps the generic list-of-maps type that Gson would otherwise lose to erasure.
 */
private class LocalAttendanceType : TypeToken<List<Map<String, Any>>>()
