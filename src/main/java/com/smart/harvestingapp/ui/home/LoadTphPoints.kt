/*
 * Returns TPH points for a map scope from the cache keyed by the TPH file and scope key. On a miss
 * it stream-parses the points for that scope.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.coroutineScope
import java.io.File

suspend fun loadTphPoints(
    tphFile: File,
    scopeKey: String,
    context: Context,
    scope: MapScope
): List<TphPoint> = coroutineScope {
    val t0 = SystemClock.elapsedRealtime()
    val cached = MapShapeCache.get<TphPoint>(tphFile, scopeKey)
    if (cached != null) {
        dbgPost("pre", "D", "PetaTphScreen:points", "[DEBUG] points_cache_hit", "{\"ms\":${SystemClock.elapsedRealtime() - t0},\"count\":${cached.size}}")
        return@coroutineScope cached
    }
    val pts = parseTphPointsStream(context, scope)
    dbgPost("pre", "D", "PetaTphScreen:points", "[DEBUG] points_parsed", "{\"ms\":${SystemClock.elapsedRealtime() - t0},\"count\":${pts.size}}")
    // Only a non-empty point list is stored, so an empty parse is repeated on the next call.
    if (pts.isNotEmpty()) MapShapeCache.put(tphFile, scopeKey, pts)
    pts
}
