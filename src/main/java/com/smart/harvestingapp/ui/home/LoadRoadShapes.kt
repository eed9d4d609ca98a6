/*
 * Returns road lines for a map scope, using the list cached under the road file and scope key if
 * present. On a miss it parses the bundled road features.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.coroutineScope
import java.io.File

suspend fun loadRoadShapes(
    jalanFile: File,
    scopeKey: String,
    context: Context,
    scope: MapScope
): List<MapShape> = coroutineScope {
    val t0 = SystemClock.elapsedRealtime()
    val cached = MapShapeCache.get<MapShape>(jalanFile, scopeKey)
    if (cached != null) {
        dbgPost("pre", "D", "PetaTphScreen:roads", "[DEBUG] roads_cache_hit", "{\"ms\":${SystemClock.elapsedRealtime() - t0},\"count\":${cached.size}}")
        return@coroutineScope cached
    }
    val shapes = parseMapFeaturesStream(context, "maps_jalan.json", scope)
    // The timing here covers the cache lookup plus the parse.
    dbgPost("pre", "D", "PetaTphScreen:roads", "[DEBUG] roads_parsed", "{\"ms\":${SystemClock.elapsedRealtime() - t0},\"count\":${shapes.size}}")
    // A parse that yields no shapes is left uncached, so later calls retry the parse instead of
    // reusing an empty list.
    if (shapes.isNotEmpty()) MapShapeCache.put(jalanFile, scopeKey, shapes)
    shapes
}
