/*
 * Pulls master-data tables from ApiService, writes them as JSON under the app's sync_cache
 * directory, and builds a text summary with one line per table. The public sync walks the enabled
 * tables in a fixed order. Most tables go through a local table helper, which fetches, judges the
 * response with isOkOrEmpty404, caches the data list and reports counts to SessionStore. Employees
 * are fetched once per FCBA code and merged into employee.json by an employee key, so earlier rows
 * survive. Business units are synced before employees because the FCBA list is read back from
 * businessunit.json.
 */
package com.smart.harvestingapp.data.network

import android.content.Context
import com.google.gson.Gson
import com.smart.harvestingapp.data.session.SessionStore
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.NumberFormat
import java.util.LinkedHashMap
import java.util.Locale
import retrofit2.Response
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no fields; all lasting state lives in the sync_cache files and in SessionStore.
 */
class SyncController {

    private fun <T> isEnvelopeOk(response: Response<ApiEnvelope<T>>?): Boolean {
        return response?.isSuccessful == true && response.body()?.success == true
    }

    /**
     * A 404 counts as a success with no data, so it is reported as 0 rows and leaves the cache as
     * it was. Any 2xx still needs the envelope's success flag, and a null response from a thrown
     * call is a failure.
     */
    private fun isOkOrEmpty404(response: Response<out ApiEnvelope<*>>?): Boolean {
        if (response == null) return false
        return if (response.isSuccessful) {
            response.body()?.success == true
        } else {
            response.code() == 404
        }
    }

    /**
     * Counts rows only when data is a list; a 404 or a non-list payload gives 0.
     */
    private fun dataCount(response: Response<out ApiEnvelope<*>>?): Int {
        val data = response?.body()?.data
        return if (data is List<*>) data.size else 0
    }

    /**
     * Picks the most specific error text in this order: the envelope message, the message field of
     * a JSON error body, the raw error body, then the fallback with the HTTP code. For example, a
     * 500 with an empty body gives "Gagal sync TPH (HTTP 500)".
     */
    private fun errorTextFromResponse(res: Response<out ApiEnvelope<*>>?, fallback: String): String {
        if (res == null) return fallback
        val code = res.code()
        val msg = res.body()?.message?.takeIf { it.isNotBlank() }
        if (msg != null) return msg

        // The error body can be read only once, so it is read into a string here and reused for
        // both the JSON parse and the raw text; a read failure counts as no body.
        val errBody = runCatching { res.errorBody()?.string() }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
        if (errBody != null) {
            val parsedMsg = runCatching {
                val map = Gson().fromJson<Map<String, Any?>>(
                    errBody,
                    object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type
                )
                map["message"]?.toString()
            }.getOrNull()?.takeIf { it.isNotBlank() }
            if (parsedMsg != null) {
                // The server's undefined login-route error is replaced by a fixed message asking
                // the user to log in again.
                if (parsedMsg.contains("Route [login] not defined.", ignoreCase = true)) {
                    return "Token anda expired karena login di device lain, silakan lakukan login ulang"
                }
                return parsedMsg
            }
            // The same replacement applies when the body is not JSON with a message field.
            if (errBody.contains("Route [login] not defined.", ignoreCase = true)) {
                return "Token anda expired karena login di device lain, silakan lakukan login ulang"
            }
            return errBody
        }
        return "$fallback (HTTP $code)"
    }

    /**
     * Null data, as on a 404, leaves any existing cache file untouched; otherwise the file is
     * overwritten whole.
     */
    private fun saveCacheJson(context: Context, fileName: String, data: Any?) {
        if (data == null) return
        val dir = File(context.filesDir, "sync_cache")
        if (!dir.exists()) dir.mkdirs()
        File(dir, fileName).writeText(Gson().toJson(data))
    }

    /**
     * A missing file, or any read or parse failure, yields an empty list.
     */
    private fun loadBusinessUnitCache(context: Context): List<Map<String, Any?>> {
        return runCatching {
            val file = File(File(context.filesDir, "sync_cache"), "businessunit.json")
            if (!file.exists()) emptyList()
            else {
                val type = object : com.google.gson.reflect.TypeToken<List<Map<String, Any?>>>() {}.type
                Gson().fromJson<List<Map<String, Any?>>>(file.readText(), type) ?: emptyList()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Duplicates are dropped, keeping the first-seen order of the cached business units.
     */
    private fun getAllFcbaList(businessUnits: List<Map<String, Any?>>): List<String> {
        return businessUnits.mapNotNull { it.fcCodeOrNull() }.distinct()
    }

    /**
     * Takes the first present key among the four spellings; a present but blank value gives null
     * instead of trying the next key.
     */
    private fun Map<String, Any?>.fcCodeOrNull(): String? {
        val raw = this["FCCODE"] ?: this["fccode"] ?: this["CODE"] ?: this["code"]
        if (raw == null) return null
        return raw.toString().trim().takeIf { it.isNotBlank() }
    }

    private fun formatSyncLine(
        label: String,
        count: Int?,
        isOk: Boolean,
        res: Response<*>?,
        already: Boolean = false
    ): String {
        // Counts use Indonesian grouping, so 1234 prints as "1.234 Data"; a null count shows 0.
        val countText = NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).format(count ?: 0) + " Data"
        // already wins over isOk, and a failure appends the HTTP code only when a response exists.
        val status = when {
            already -> "already"
            isOk -> "success"
            else -> "failed" + (res?.code()?.let { " HTTP $it" } ?: "")
        }
        return "$label = $countText ($status)"
    }

    private fun formatFcbaScopeLine(label: String, total: Int, failures: List<FcbaFailure>): String {
        val failed = failures.size
        // Clamped so that more failures than FCBAs never gives a negative success count. For
        // example, total 3 with one failure for A01 at HTTP 500 gives "Karyawan scope: 3 FCBA
        // (success 2, failed 1) - Detail Gagal: A01 (HTTP 500)".
        val ok = (total - failed).coerceAtLeast(0)
        val failDetail = if (failures.isEmpty()) {
            ""
        } else {
            " - Detail Gagal: " + failures.joinToString(", ") { f ->
                "${f.fcba} (HTTP ${f.httpCode ?: "Unknown"})"
            }
        }
        return "$label scope: $total FCBA (success $ok, failed $failed)$failDetail"
    }

    /**
     * Reads employee.json, overlays the incoming rows by employee key and rewrites the file, so
     * rows fetched for earlier FCBAs in the same sync stay in place.
     */
    private fun mergeEmployeeCache(context: Context, incoming: List<Map<String, Any?>>) {
        val dir = File(context.filesDir, "sync_cache")
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "employee.json")

        val type = object : com.google.gson.reflect.TypeToken<List<Map<String, Any?>>>() {}.type
        // An unreadable cache is treated as empty, so the file is rewritten from the incoming rows
        // alone.
        val existing = runCatching {
            if (!file.exists()) emptyList()
            else Gson().fromJson<List<Map<String, Any?>>>(file.readText(), type) ?: emptyList()
        }.getOrDefault(emptyList())

        val mergedMap = LinkedHashMap<String, MutableMap<String, Any?>>()
        fun keyOf(row: Map<String, Any?>): String? {
            return employeeKey(row).takeIf { it.isNotBlank() }
        }

        // Cached rows without a usable key are not carried into the rewritten file; the
        // LinkedHashMap keeps the first-seen order of rows.
        existing.forEach { row ->
            val key = keyOf(row) ?: return@forEach
            mergedMap[key] = row.toMutableMap()
        }

        // Incoming rows overwrite matching fields of cached rows with the same employee key
        incoming.forEach { row ->
            val normalizedRow = row.entries.associate { (k, v) -> k to v }
            val key = keyOf(normalizedRow) ?: return@forEach
            val current = mergedMap[key]
            if (current == null) {
                mergedMap[key] = normalizedRow.toMutableMap()
            } else {
                // Fields absent from the incoming row keep their cached values, while fields
                // present in it replace them.
                current.putAll(normalizedRow)
            }
        }

        file.writeText(Gson().toJson(mergedMap.values.toList()))
    }

    /**
     * Returns the first fixed-key value that is non-blank and not the text "null", lowercased, so
     * "K001" and "k001" merge. FCCODE is checked before NIK, and an empty result means the row has
     * no key.
     */
    private fun employeeKey(row: Map<String, Any?>): String {
        val keys = listOf("FCCODE", "fccode", "NIK", "nik", "kode_karyawan", "KODEKARYAWAN")
        keys.forEach { key ->
            val value = row[key]?.toString()?.trim().orEmpty()
            if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value.lowercase()
        }
        // Fall back to keys that match once case and punctuation are ignored
        val normalizedKeys = keys.map { normalizeKey(it) }.toSet()
        // For example, a key spelled "Kode Karyawan" or "NIK " normalizes to a listed form and
        // matches here.
        row.forEach { (key, value) ->
            if (value == null) return@forEach
            val normalizedKey = normalizeKey(key)
            if (normalizedKey in normalizedKeys) {
                val text = value.toString().trim()
                if (text.isNotBlank() && !text.equals("null", ignoreCase = true)) return text.lowercase()
            }
        }
        return ""
    }

    /**
     * Lowercases and keeps only letters and digits, so "Section_Name" becomes "sectionname".
     */
    private fun normalizeKey(key: String): String {
        return key.lowercase().filter { it.isLetterOrDigit() }
    }

    /**
     * Works like employeeKey but keeps the original case and accepts the text "null" as a value;
     * it returns an empty string when no key matches.
     */
    private fun string(row: Map<String, Any?>, vararg keys: String): String {
        keys.forEach { key ->
            val value = row[key]?.toString()?.trim()
            if (!value.isNullOrBlank()) return value
        }
        if (row.isEmpty() || keys.isEmpty()) return ""
        // Fall back to keys that match once case and punctuation are ignored
        val normalizedKeys = keys.map { normalizeKey(it) }.toSet()
        row.forEach { (key, value) ->
            if (value == null) return@forEach
            val normalizedKey = normalizeKey(key)
            if (normalizedKey in normalizedKeys) {
                val text = value.toString().trim()
                if (text.isNotBlank()) return text
            }
        }
        return ""
    }

    /**
     * True when employee.json holds at least one active row that has an employee key and falls in
     * the given scope. Any read or parse error gives false, so the caller fetches instead.
     */
    private fun hasEmployeeCacheForScope(
        context: Context,
        fcba: String?,
        afdeling: String?
    ): Boolean {
        return runCatching {
            val cacheFile = File(File(context.filesDir, "sync_cache"), "employee.json")
            if (!cacheFile.exists()) return@runCatching false
            val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
            val rows: List<Map<String, Any?>> = Gson().fromJson(cacheFile.readText(), type) ?: emptyList()
            if (rows.isEmpty()) return@runCatching false

            val scopeFcba = fcba?.trim().orEmpty()
            val scopeAfdeling = afdeling?.trim().orEmpty()
            rows.any { row ->
                val rowNik = string(row, "FCCODE", "fccode", "NIK", "nik", "kode_karyawan", "KODEKARYAWAN")
                if (rowNik.isBlank()) return@any false

                val activation = string(row, "ACTIVATION", "activation")
                // A blank ACTIVATION counts as active; any value other than Y excludes the row.
                if (activation.isNotBlank() && !activation.equals("Y", ignoreCase = true)) return@any false

                val rowFcba = string(row, "FCBA", "fcba", "ESTATE", "estate", "KEBUN", "kebun")
                val rowAfdeling = string(row, "SECTIONNAME", "sectionname", "AFDELING", "afdeling")

                // A blank scope part matches every row. For example, FCBA "A01" with a blank
                // afdeling accepts any A01 row, whatever its section.
                val fcbaMatches = scopeFcba.isBlank() || rowFcba.equals(scopeFcba, ignoreCase = true)
                if (!fcbaMatches) return@any false
                scopeAfdeling.isBlank() || rowAfdeling.equals(scopeAfdeling, ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    /**
     * Runs the master-data sync for [mode] and returns one summary line per table. Each table is
     * fetched, cached under sync_cache/ and, where SessionStore keeps a result for it, recorded.
     * FULL and SESSION_SCOPE run every table; employees come per FCBA of the business-unit cache
     * (FULL, EMPLOYEE) or for the session's FCBA only (SESSION_SCOPE, skipped when cached).
     */
    suspend fun sync(
        context: Context,
        api: ApiService,
        sessionStore: SessionStore,
        mode: SyncMode,
        fcba: String?,
        afdeling: String?,
        onStep: suspend (title: String, msg: String) -> Unit = { _, _ -> },
        setLoadingBlok: (Boolean) -> Unit = {},
        setLoadingJalan: (Boolean) -> Unit = {},
    ): String = withContext(Dispatchers.IO) {
        // FULL and SESSION_SCOPE enable every table; any other mode enables only its own.
        fun wants(m: SyncMode) = mode == SyncMode.FULL || mode == SyncMode.SESSION_SCOPE || mode == m
        val scopeFcba = fcba?.trim().orEmpty()
        val scopeAfd = afdeling?.trim().orEmpty()
        val fcbaScope = if (scopeFcba.isBlank()) emptyMap() else mapOf("fcba" to scopeFcba)
        val lines = mutableListOf<String>()

        // Fetches one table into its cache file and adds its summary line.
        suspend fun table(
            label: String,
            file: String,
            fetch: suspend () -> Response<out ApiEnvelope<out List<Any?>>>,
            save: suspend (Boolean, Int?) -> Unit = { _, _ -> }
        ) {
            onStep("Sync $label", "Mengambil data $label...")
            // A thrown call is recorded as failed with a null count and the exception message, and
            // no cache file is touched.
            val res = runCatching { fetch() }.getOrElse { e ->
                save(false, null)
                lines += formatSyncLine(label, 0, false, null) + " - ${e.message}"
                return
            }
            val ok = isOkOrEmpty404(res)
            if (ok) saveCacheJson(context, file, res.body()?.data)
            // dataCount is passed even on failure, where it is normally 0 because a failed body
            // carries no list.
            save(ok, dataCount(res))
            lines += formatSyncLine(label, dataCount(res), ok, res) +
                if (ok) "" else " - " + errorTextFromResponse(res, "Gagal sync $label")
        }

        if (wants(SyncMode.BUSINESS_UNIT)) table("Business Unit", "businessunit.json", { api.getSipsBusinessUnits(emptyMap()) })
        if (wants(SyncMode.USERS)) table("Users", "users.json", { api.getSipsUsers(fcbaScope) }) { ok, n -> sessionStore.saveSyncUsersResult(ok, n) }
        if (wants(SyncMode.EMPLOYEE)) {
            // Only SESSION_SCOPE may skip the fetch; FULL and EMPLOYEE always refetch.
            val cached = mode == SyncMode.SESSION_SCOPE && hasEmployeeCacheForScope(context, scopeFcba, scopeAfd)
            if (cached) {
                val rows = runCatching {
                    Gson().fromJson<List<Map<String, Any?>>>(File(File(context.filesDir, "sync_cache"), "employee.json").readText(), EmpCountType().type)
                }.getOrNull()
                // The line reports the row count of the whole cache file, not only the session's
                // scope, and no result is saved to SessionStore.
                lines += formatSyncLine("Karyawan", rows?.size, true, null, already = true)
            } else {
                val own = listOfNotNull(scopeFcba.takeIf { it.isNotBlank() })
                // SESSION_SCOPE uses only the session FCBA, while other modes use every FCBA from
                // businessunit.json and fall back to the session FCBA when that cache is empty.
                // With neither, the list is empty and the step is marked failed with 0 rows.
                val fcbas = if (mode == SyncMode.SESSION_SCOPE) own else getAllFcbaList(loadBusinessUnitCache(context)).ifEmpty { own }
                val failures = mutableListOf<FcbaFailure>()
                var total = 0
                fcbas.forEach { code ->
                    onStep("Sync Karyawan", "Mengambil data karyawan $code...")
                    // A thrown call becomes a null response, so it is logged as a failure without
                    // an HTTP code.
                    val res = runCatching { api.getSipsKaryawans(mapOf("fccode" to code)) }.getOrNull()
                    if (isOkOrEmpty404(res)) {
                        val rows = res?.body()?.data.orEmpty()
                        // Rows are merged per FCBA, so one failed FCBA leaves the other FCBAs'
                        // rows and the older cache rows in place.
                        mergeEmployeeCache(context, rows)
                        total += rows.size
                    } else {
                        failures += FcbaFailure(code, res?.code(), errorTextFromResponse(res, "Gagal sync karyawan"))
                    }
                }
                // Success needs at least one FCBA and no failures; total counts the rows fetched,
                // not the rows in the file.
                val ok = fcbas.isNotEmpty() && failures.isEmpty()
                sessionStore.saveSyncEmployeeResult(ok, total)
                lines += formatSyncLine("Karyawan", total, ok, null)
                lines += formatFcbaScopeLine("Karyawan", fcbas.size, failures)
            }
        }
        if (wants(SyncMode.TPH)) {
            // Afdeling narrows the TPH request only when it is set; otherwise only the fcba
            // filter, if any, is sent.
            val scope = if (scopeAfd.isBlank()) fcbaScope else fcbaScope + ("afdeling" to scopeAfd)
            table("TPH", "tph.json", { api.getTphs(scope) }) { ok, n -> sessionStore.saveSyncTphResult(ok, n) }
        }
        if (wants(SyncMode.VEHICLE)) table("Kendaraan", "vehicle_cnt_dt.json", { api.getSipsKendaraan(emptyMap()) }) { ok, n -> sessionStore.saveSyncVehicleResult(ok, n) }
        if (wants(SyncMode.SECTION)) table("Section", "section_db.json", { api.getSipsSection(emptyMap()) }) { ok, n -> sessionStore.saveSyncSectionResult(ok, n) }
        if (wants(SyncMode.FIELD)) table("Field", "fields.json", { api.getSipsFields(emptyMap()) }) { ok, n -> sessionStore.saveSyncFieldResult(ok, n) }
        if (wants(SyncMode.BLOK)) {
            // The finally block clears the loading flag even if the table step throws, for example
            // from onStep or save.
            setLoadingBlok(true)
            try { table("Peta Blok", "maps_blok.json", { api.getMaps(fcbaScope + ("type" to "BLOK")) }) } finally { setLoadingBlok(false) }
        }
        if (wants(SyncMode.JALAN)) {
            setLoadingJalan(true)
            try { table("Peta Jalan", "maps_jalan.json", { api.getMaps(fcbaScope + ("type" to "JALAN")) }) } finally { setLoadingJalan(false) }
        }
        lines.joinToString("\n")
    }

    /**
     * Records one failed FCBA fetch; httpCode is null when the call threw.
     */
    private data class FcbaFailure(
        val fcba: String,
        val httpCode: Int?,
        val message: String?
    )

    /**
     * FULL and SESSION_SCOPE select all tables, but SESSION_SCOPE also limits employees to the
     * session FCBA and may reuse their cache.
     */
    enum class SyncMode {
        FULL,
        SESSION_SCOPE,
        BUSINESS_UNIT,
        USERS,
        EMPLOYEE,
        TPH,
        VEHICLE,
        BLOK,
        JALAN,
        SECTION,
        FIELD
    }
}
