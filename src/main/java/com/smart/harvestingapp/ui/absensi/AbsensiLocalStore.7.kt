package com.smart.harvestingapp.ui.absensi

import android.content.Context
import com.smart.harvestingapp.data.network.ApiEnvelope
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.AttendanceDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.util.isUploadSyncExcludedLevel
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

// Pushes locally stored attendance rows to the server: pending rows are created, rows with a
// server id and a time_out are updated. Changed rows are saved back; the first error is thrown.
suspend fun syncPendingLocalAttendance(context: Context, api: ApiService, rowFilter: (Map<String, Any?>) -> Boolean) {
    val all = loadLocalAttendance(context)
    if (all.isEmpty()) return
    val es = SessionStore(context)
    // If the level cannot be read, an empty level is used and the sync continues.
    val lvl = runCatching { es.levelFlow.first()?.trim()?.uppercase().orEmpty() }.getOrDefault("")
    if (isUploadSyncExcludedLevel(lvl)) return
    fun Map<String, Any?>.s(k: String) = this[k]?.toString()?.trim().orEmpty()
    var changed = false
    var firstError: String? = null
    all.forEach { row ->
        if (!rowFilter(row)) return@forEach
        val pending = isLocalAttendancePending(row)
        val dirty = !pending && isLocalAttendanceDirty(row)
        if (!pending && !dirty) return@forEach

        val tanggal = row.s("tanggal")
        val kode = row.s("kode_karyawan")
        val jam = row.s("time_in")
        val fcba = row.s("fcba")
        val hadir = row.s("attendance")
        if (tanggal.isBlank() || kode.isBlank() || jam.isBlank() || fcba.isBlank() || hadir.isBlank()) {
            // Incomplete rows get no last_sync_error and are left unchanged, so they are retried
            // on every run.
            if (firstError == null) firstError = "Data absensi lokal tidak lengkap (tanggal/kode/time_in/fcba/attendance)."
            return@forEach
        }

        if (pending) {
            val path = row.s("photo_path")
            var resp: ApiEnvelope<AttendanceDto>? = null
            var queueError: Throwable? = null
            try {
                resp = api.createAbsensi(
                    buildDynamicMultipartFields(row),
                    if (path.isBlank()) null else makeImagePart(path)
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation stops the sync instead of being recorded as a
                // row error.
                throw e
            } catch (e: Throwable) {
                queueError = e
            }
            // When the create call failed or returned no data, look the record up on the server
            val sid = when {
                resp?.success == true -> resp.data?.id
                else -> null
            } ?: findServerAttendanceIdForCreateFallback(
                api = api,
                tanggal = tanggal,
                fcba = fcba,
                kodeKaryawan = kode,
                timeIn = jam
            )

            if (sid != null) {
                row["id"] = sid
                row["last_sync_error"] = null
                changed = true
            } else {
                val msg = errorTextFromThrowableOrEnvelope(queueError, resp)
                row["last_sync_error"] = msg
                if (firstError == null) firstError = msg
                changed = true
                return@forEach
            }
        }
        // A row created just above falls through here with its new id, so one run can both create
        // it and send its time_out.
        parseLocalServerId(row["id"])?.let { sid ->
            val timeOut = row.s("time_out")
            if (timeOut.isNotBlank() && !timeOut.equals("null", ignoreCase = true)) {
                var updateResp: ApiEnvelope<*>? = null
                var updateError: Throwable? = null
                try {
                    val payload = row.toMutableMap().apply {
                        remove("id"); remove("dirty"); remove("last_sync_error"); remove("photo_path")
                        remove("nama_karyawan")
                        if (containsKey("no_ancak")) {
                            // The server receives no_ancak under the key pengancakan.
                            val v = remove("no_ancak")
                            if (v != null) put("pengancakan", v)
                        }
                        // Blank, null and literal "null" values are dropped so the update never
                        // sends empty values for those fields.
                        entries.removeAll { (_, v) -> v == null || v.toString().trim().isEmpty() || v.toString().trim().equals("null", ignoreCase = true) }
                    }
                    updateResp = api.updateAbsensi(sid, payload)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    updateError = e
                }
                if (updateResp?.success == true) {
                    // dirty is cleared only on success; a failed update keeps the row dirty for
                    // the next run.
                    row["dirty"] = false
                    row["last_sync_error"] = null
                    changed = true
                } else {
                    val msg = errorTextFromThrowableOrEnvelope(updateError, updateResp)
                    row["last_sync_error"] = msg
                    if (firstError == null) firstError = msg
                    changed = true
                }
            }
        }
    }
    if (changed) writeLocalAttendance(context, all)
    // Thrown only after saving, so each row's last_sync_error is already stored.
    firstError?.let { throw IllegalStateException(it) }
}
