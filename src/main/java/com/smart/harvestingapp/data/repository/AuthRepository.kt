/*
 * Signs a user in against the API and returns the user inside a Result, with a fallback to offline
 * login when the network fails. A successful online login first checks the token, user and account
 * status. It then stores the session and the last credentials, and refreshes cached section data.
 * Depending on the user's level, it also runs a harvest or transport sync. A failure in the online
 * path goes through recoverCatching: HTTP refusals become the server's message, other non-network
 * errors pass through, and network errors try the stored offline account.
 */
package com.smart.harvestingapp.data.repository

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.network.UserDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.login.parseServerMessage
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

class AuthRepository(
    private val api: ApiService,
    private val session: SessionStore,
    private val context: Context
) {
    /**
     * Any exception thrown in this block, including the IllegalStateExceptions below, ends up in
     * the recoverCatching branch rather than escaping to the caller.
     */
    suspend fun login(username: String, password: String): Result<UserDto> = runCatching {
        val trimmedUsername = username.trim()
        val res = api.login(
            LoginRequest(
                username = trimmedUsername,
                password = password
            )
        )

        val token = res.token ?: throw IllegalStateException("Token tidak ditemukan")
        val user = res.user ?: throw IllegalStateException("User tidak ditemukan")
        // A null status counts as active; only a non-null value other than "Y" rejects the
        // account.
        if (user.status != null && user.status != "Y") {
            throw IllegalStateException("Akun tidak aktif")
        }

        // The session is written before any sync runs, so a sync failure still leaves the user
        // logged in.
        session.saveLogin(
            token = token,
            userId = user.id,
            username = user.username,
            level = user.level,
            position = user.position,
            fullname = user.fullname,
            fcba = user.fcba,
            afdeling = user.afdeling,
            gangcode = user.gangcode,
            idkaryawan = user.idkaryawan,
            photo = user.photo
        )

        // Simpan kredensial + user agar bisa fallback login offline (akun terakhir online).
        session.saveLastLogin(token = token, username = trimmedUsername, password = password, user = user)

        // ONLINE: sync otomatis sesuai login (KRP/KRT).
        // Gagal sync jangan bikin login gagal.

        // ==========================================================================================
        // SYNC OTOMATIS DATA SECTION (Saat Login)
        // ==========================================================================================
        runCatching {
            // Sync Section DB Global
            val globalSectionDb = api.getSipsSection(emptyMap())
            // The section result is recorded as failed both when the request fails and when a
            // successful body carries no data.
            if (globalSectionDb.isSuccessful && globalSectionDb.body()?.success == true) {
                val dataSection = globalSectionDb.body()?.data
                if (dataSection != null) {
                    saveCacheJson(context, "section_db.json", dataSection)
                    session.saveSyncSectionResult(true, dataSection.size)
                } else {
                    session.saveSyncSectionResult(false)
                }
            } else {
                session.saveSyncSectionResult(false)
            }
        }
        // ==========================================================================================

        val roleKey = (user.level ?: "").trim().uppercase(java.util.Locale.ROOT)
        // The role is trimmed and upper-cased first, so a level of " krp " still selects this
        // branch.
        if (roleKey == "KRP") {
            runCatching {
                val cal = java.util.Calendar.getInstance()
                // The period is the current month in year-month form, taken from the device clock.
                val periode = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US).format(cal.time)
                val fcba = (user.fcba ?: "")
                val divisi = (user.afdeling ?: "")
                val gangRaw = (user.gangcode ?: "")
                val gang = gangRaw.trim().uppercase(java.util.Locale.ROOT)
                // Sinkronisasi Full saat Login
                PanenLocalStore.performFullSync(context, session, api, periode, fcba, divisi, gang, gangRaw, true, "KRP")
            }
        } else if (roleKey == "KRT") {
            runCatching {
                val cal = java.util.Calendar.getInstance()
                val currentDay = cal.get(java.util.Calendar.DAY_OF_MONTH)
                val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val datesToSync = mutableListOf<String>()
                // This builds one date per day from the 1st up to today, so on the 5th it yields
                // five dates of the current month.
                for (d in 1..currentDay) {
                    cal.set(java.util.Calendar.DAY_OF_MONTH, d)
                    datesToSync.add(dateFormat.format(cal.time))
                }
                val fcba = (user.fcba ?: "")
                val divisi = (user.afdeling ?: "")
                val idKaryawan = (user.idkaryawan ?: "")
                // Dates sync one after another inside a single runCatching, so an exception on one
                // date skips every later date.
                for (date in datesToSync) {
                    PengangkutanLocalStore.performFullSync(context, session, api, date, fcba, divisi, idKaryawan)
                }
            }
        }

        user
    }.recoverCatching { onlineErr ->
        // A refusal (wrong password, inactive account) shows the server's own message.
        if (onlineErr is HttpException) {
            // The server's parsed error body is preferred, with the HTTP status message as the
            // fallback; the original exception is kept as the cause.
            throw IllegalStateException(parseServerMessage(onlineErr.response()?.errorBody()?.string()) ?: onlineErr.message(), onlineErr)
        }
        // Hanya lakukan offline login kalau error-nya network (no internet).
        if (!isNetworkError(onlineErr)) {
            throw onlineErr
        }

        // A non-null result from the stored last login becomes the successful result of the whole
        // call.
        session.tryOfflineLogin(username.trim(), password)?.let { return@recoverCatching it }

        // The message depends only on whether a last username is stored, not on which credential
        // was wrong.
        val hasLastUser = !session.getLastUsername().isNullOrBlank()
        val msg =
            if (hasLastUser) {
                "Tidak ada koneksi internet. Login offline hanya bisa menggunakan user terakhir yang pernah berhasil login di perangkat ini."
            } else {
                "Tidak ada koneksi internet. Login offline belum tersedia di perangkat ini (belum ada login online sebelumnya)."
            }
        throw IllegalStateException(msg)
    }

    private fun isNetworkError(e: Throwable): Boolean {
        // Any IOException counts, which takes in the three named socket exceptions as well.
        return e is UnknownHostException ||
            e is SocketTimeoutException ||
            e is ConnectException ||
            e is IOException
    }

    private fun saveCacheJson(context: Context, fileName: String, data: Any?) {
        // A null payload writes nothing, so an existing cache file stays as it was.
        if (data == null) return
        // The sync_cache folder under the app's files directory is created on first use. Each call
        // replaces the whole file with fresh JSON.
        val dir = java.io.File(context.filesDir, "sync_cache").apply { if (!exists()) mkdirs() }
        java.io.File(dir, fileName).writeText(com.google.gson.Gson().toJson(data))
    }
}
