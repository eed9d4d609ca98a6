/*
 * Captures the generic type List<Map<String, Any?>> for Gson deserialization.
 */
package com.smart.harvestingapp.ui.absensi

import com.google.gson.reflect.TypeToken

class AttendanceListType : TypeToken<List<Map<String, Any?>>>()
