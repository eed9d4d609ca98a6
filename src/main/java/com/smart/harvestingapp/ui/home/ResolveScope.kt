/*
 * Builds the map scope from attendance data. A null todayYmd throws NullPointerException.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import kotlinx.coroutines.coroutineScope

suspend fun resolveScope(
    context: Context,
    fcba: String,
    section: String,
    todayYmd: String?
): MapScope = coroutineScope {
    resolveTphScopeFromAttendance(context, fcba, section, todayYmd!!)
}
