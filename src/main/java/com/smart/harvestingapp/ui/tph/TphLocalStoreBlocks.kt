/*
 * Streams a cached JSON array of records from the app's files directory on the IO dispatcher and
 * turns each record's embedded GeoJSON into BlockPolygon entries. For each record, the estate,
 * division and field codes are read first. The GeoJSON is then extracted through TphLocalStore,
 * reparsed if it comes back as a JSON string, and handled by its type. The nested helpers all
 * append to the one local list that becomes the result. Codes found in a feature's properties take
 * precedence, and the record-level codes act only as fallbacks.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Returns polygons from the cached block file, or an empty list when it is missing. A row that is
 * not an object or has malformed coordinates is skipped; a read or parse error of the file itself
 * stops reading but keeps the polygons already added.
 */
suspend fun loadBlocksFromCache(context: Context): List<BlockPolygon> = withContext(Dispatchers.IO) {
    val cacheDir = File(context.filesDir, "sync_cache")
    val file = File(cacheDir, "maps_blok.json")
    if (!file.exists()) return@withContext emptyList()

    val list = mutableListOf<BlockPolygon>()

// Returns null for an absent or JSON-null key; a primitive gives its string form, so a numeric
// code 12 becomes "12", while an array or object gives its JSON text.
fun safeString(obj: JsonObject?, k: String): String? {
    if (obj == null) return null
    val el = obj.get(k)
    if (el == null || el.isJsonNull) return null
    return if (el.isJsonPrimitive) el.asString else el.toString()
}

// Each code comes from the first listed key present in the properties, falling back to the
// record-level value, and is then trimmed. Example: properties {"AFD":" B1 "} with parentAfd "A"
// gives afd "B1". FCCODE appears in both the fcba and field key lists, so one FCCODE value can
// fill both codes.
fun extractProperties(prop: JsonObject?, parentFcba: String, parentAfd: String, parentField: String): Triple<String, String, String> {
    val fcba = (safeString(prop, "fcba") ?: safeString(prop, "FCCODE") ?: safeString(prop, "ESTATE") ?: safeString(prop, "Estate") ?: safeString(prop, "estate") ?: parentFcba).trim()
    val afd  = (safeString(prop, "afd")  ?: safeString(prop, "AFD")  ?: safeString(prop, "section") ?: safeString(prop, "afdeling") ?: safeString(prop, "DIVISION") ?: safeString(prop, "division") ?: parentAfd).trim()
    val field = (
            safeString(prop, "field")
                ?: safeString(prop, "FIELD")
                ?: safeString(prop, "fieldcode")
                ?: safeString(prop, "blok")
                ?: safeString(prop, "FIELDCODE")
                ?: safeString(prop, "BLOK")
                ?: safeString(prop, "fccode")
                ?: safeString(prop, "FCCODE")
                ?: safeString(prop, "field_code")
                ?: parentField
            ).trim()
    return Triple(fcba, afd, field)
}

// Only ring 0 of each polygon is kept, so holes are dropped; geometry types other than Polygon and
// MultiPolygon add nothing.
fun addGeometries(geom: JsonObject, prop: JsonObject?, parentFcba: String, parentAfd: String, parentField: String) {
    val type = geom.get("type")?.asString ?: ""
    val coords = geom.get("coordinates") ?: return
    val (fcba, afd, field) = extractProperties(prop, parentFcba, parentAfd, parentField)

    // A geometry with no field code, from either the properties or the record, is dropped.
    if (field.isBlank()) return

    if (type == "Polygon") {
        val outer = coords.asJsonArray
        if (outer.size() > 0) {
            val pts = TphLocalStore.parseLineStringArray(outer.get(0).asJsonArray)
            if (pts.isNotEmpty()) list.add(BlockPolygon(fcba, afd, field, pts))
        }
    } else if (type == "MultiPolygon") {
        // Each MultiPolygon member becomes its own BlockPolygon with the same codes, so a
        // two-member MultiPolygon adds two entries.
        coords.asJsonArray.forEach { polyEl ->
            val poly = polyEl.asJsonArray
            if (poly.size() > 0) {
                val pts = TphLocalStore.parseLineStringArray(poly.get(0).asJsonArray)
                if (pts.isNotEmpty()) list.add(BlockPolygon(fcba, afd, field, pts))
            }
        }
    }
}

    try {
        // The stream is read through a 64 KiB buffer, and use closes it even when parsing throws.
        InputStreamReader(BufferedInputStream(FileInputStream(file), 65536), Charsets.UTF_8).use { reader ->
            val jReader = JsonReader(reader).apply { isLenient = true }
            // The root must be an array; any other root throws here, the exception is caught
            // below, and an empty list is returned.
            jReader.beginArray()
            while (jReader.hasNext()) {
                // A row that is not an object is skipped; the rows after it are still read.
                val obj = runCatching { TphLocalStore.gson.fromJson<JsonObject>(jReader, JsonObject::class.java) }.getOrNull() ?: continue

                // These use the same key orders as extractProperties but default to an empty
                // string; they are the fallbacks for features whose properties lack a code.
                val parentFcba =
                    (safeString(obj, "fcba") ?: safeString(obj, "FCCODE") ?: safeString(obj, "ESTATE") ?: safeString(obj,"Estate") ?: safeString(obj, "estate") ?: "").trim()

                val parentAfd =
                    (safeString(obj, "afd") ?: safeString(obj, "AFD") ?: safeString(obj, "section") ?: safeString(obj, "afdeling") ?: safeString(obj, "DIVISION") ?: safeString(obj, "division") ?: "").trim()

                val parentField =
                    (
                            safeString(obj, "field")
                                ?: safeString(obj, "FIELD")
                                ?: safeString(obj, "fieldcode")
                                ?: safeString(obj, "blok")
                                ?: safeString(obj, "FIELDCODE")
                                ?: safeString(obj, "BLOK")
                                ?: safeString(obj, "fccode")
                                ?: safeString(obj, "FCCODE")
                                ?: safeString(obj, "field_code")
                                ?: ""
                            ).trim()

                // A record with no extractable GeoJSON is skipped.
                val extracted = TphLocalStore.extractGeoJsonFromJsonObject(obj) ?: continue

                // Kalau extractGeoJsonFromJsonObject return String,
                // convert ulang ke JsonElement dulu
                val extractedEl: JsonElement? = when {
                    // Only string primitives are reparsed; a string that is not valid JSON yields
                    // null, and the record is skipped.
                    extracted.isJsonPrimitive && extracted.asJsonPrimitive.isString -> {
                        runCatching { JsonParser.parseString(extracted.asString) }.getOrNull()
                    }
                    else -> extracted
                }

                if (extractedEl == null || !extractedEl.isJsonObject) continue

                val geo = extractedEl.asJsonObject
                val geoType = geo.get("type")?.asString

                when (geoType) {
                    "FeatureCollection" -> {
                        val features = geo.get("features")?.asJsonArray ?: continue
                        // A feature without a geometry is skipped, and a failure while adding one
                        // feature's geometry does not stop the remaining features.
                        features.forEach { fEl ->
                            val feat = fEl.asJsonObject
                            val geom = feat.get("geometry")?.asJsonObject ?: return@forEach
                            val prop = feat.get("properties")?.asJsonObject
                            runCatching { addGeometries(geom, prop, parentFcba, parentAfd, parentField) }
                        }
                    }
                    "Feature" -> {
                        val geom = geo.get("geometry")?.asJsonObject ?: continue
                        val prop = geo.get("properties")?.asJsonObject
                        runCatching { addGeometries(geom, prop, parentFcba, parentAfd, parentField) }
                    }
                    else -> {
                        // A bare geometry object uses the record-level codes alone.
                        // Malformed coordinates skip this row alone.
                        if (geo.has("coordinates")) runCatching { addGeometries(geo, null, parentFcba, parentAfd, parentField) }
                    }
                }
            }
        }
    } catch (_: Throwable) {
        // ignore
    }

    // Holds the polygons gathered before any error, in file order.
    list
}
