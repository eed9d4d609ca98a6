/*
 * Returns block outlines for a map scope. It serves the list cached under the block file and scope
 * key when there is one, and otherwise parses the bundled block features and caches them.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.coroutineScope
import java.io.File

suspend fun loadBlockShapes(
    blokFile: File,
    scopeKey: String,
    context: Context,
    scope: MapScope
): List<MapShape> = coroutineScope {
    val t0 = SystemClock.elapsedRealtime()
    val cached = MapShapeCache.get<MapShape>(blokFile, scopeKey)
    if (cached != null) {
        // The debug payload records the elapsed milliseconds since t0 and the number of shapes
        // returned.
        dbgPost("pre", "D", "PetaTphScreen:blocks", "[DEBUG] blocks_cache_hit", "{\"ms\":${SystemClock.elapsedRealtime() - t0},\"count\":${cached.size}}")
        return@coroutineScope cached
    }
    val shapes = parseMapFeaturesStream(context, "maps_blok.json", scope)
    dbgPost("pre", "D", "PetaTphScreen:blocks", "[DEBUG] blocks_parsed", "{\"ms\":${SystemClock.elapsedRealtime() - t0},\"count\":${shapes.size}}")
    // Empty results are not cached, so the next call parses again.
    if (shapes.isNotEmpty()) MapShapeCache.put(blokFile, scopeKey, shapes)
    shapes
}
