package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale

object PanenLocalStore {

    private val mutex = Mutex()

    /**
     * Matchers run from exact to fuzzy and the first hit wins, so reordering them changes which
     * user is picked when several could match.
     */
    fun findUserByCreatedBy(users: List<UserDto>, creator: String?): UserDto? {
        val createdRaw = creator?.trim().orEmpty()
        // Placeholder values "-", "." and "null" (any case) count as no creator and never match
        // anyone.
        if (createdRaw.isBlank() || createdRaw == "-" || createdRaw == "." || createdRaw.equals("null", true)) {
            return null
        }

        users.firstOrNull { it.username?.trim()?.equals(createdRaw, ignoreCase = true) == true }?.let { return it }
        users.firstOrNull { it.idkaryawan?.trim()?.equals(createdRaw, ignoreCase = true) == true }?.let { return it }

        users.firstOrNull { it.id.toString() == createdRaw }?.let { return it }
        users.firstOrNull { it.fullname?.trim()?.equals(createdRaw, ignoreCase = true) == true }?.let { return it }

        // Strips everything but ASCII letters and digits, so "KRN-001" matches an idkaryawan of
        // "krn 001".
        val normalizedCreated = createdRaw.replace(Regex("[^a-zA-Z0-9]"), "")
        if (normalizedCreated.isNotBlank()) {
            users.firstOrNull {
                val normalizedUsername = it.idkaryawan?.trim().orEmpty()
                    .replace(Regex("[^a-zA-Z0-9]"), "")
                normalizedUsername.isNotBlank() && normalizedUsername.equals(normalizedCreated, ignoreCase = true)
            }?.let { return it }
        }

        // Last resort: either string may contain the other, so "abc" matches a fullname of "abc
        // def". The earliest such user in the list wins.
        val createdLower = createdRaw.lowercase(Locale.ROOT)
        users.firstOrNull {
            val fullname = it.fullname?.trim().orEmpty().lowercase(Locale.ROOT)
            fullname.isNotBlank() && (fullname.contains(createdLower) || createdLower.contains(fullname))
        }?.let { return it }

        return null
    }

    fun findUserByCreatedBy(users: List<UserDto>, item: HarvestingDto): UserDto? {
        // Candidates are tried in this order, and each one runs the full matcher chain before the
        // next is tried.
        val candidates = listOfNotNull(item.created_by, item.kode_karyawan_kerani, item.nama_karyawan_kerani)
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "-" && it != "." && !it.equals("null", true) }

        for (candidate in candidates) {
            findUserByCreatedBy(users, candidate)?.let { return it }
        }

        // Only falls back to the row's kemandoran when no creator candidate finds a user.
        val kemandoran = item.kemandoran?.trim().orEmpty()
        if (kemandoran.isBlank() || kemandoran == "-" || kemandoran == ".") return null
        return findUserByKemandoran(users, kemandoran)
    }

    fun findUserByKemandoran(users: List<UserDto>, kemandoran: String?): UserDto? {
        val kemandoranRaw = kemandoran?.trim().orEmpty()
        if (kemandoranRaw.isBlank() || kemandoranRaw == "-" || kemandoranRaw == ".") return null

        // An exact gangcode match is preferred over the trailing-digit match below.
        users.firstOrNull { it.gangcode?.trim()?.equals(kemandoranRaw, ignoreCase = true) == true }?.let { return it }

        users.firstOrNull { user ->
            val gang = user.gangcode?.trim().orEmpty()
            if (gang.isBlank()) return@firstOrNull false
            val targetNum = extractTrailingDigitsOrNull(kemandoranRaw)
            val gangNum = extractTrailingDigitsOrNull(gang)
            targetNum != null && gangNum != null && targetNum == gangNum
        }?.let { return it }

        return null
    }

    fun matchesPanenScopeRow(
        item: HarvestingDto,
        tanggal: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        context: Context? = null,
        level: String? = null,
        cachedUsers: List<UserDto>? = null
    ): Boolean {
        val tanggalRaw = tanggal.trim()
        if (tanggalRaw.isNotBlank()) {
            val dbDate = normalizeTanggalYmd(item.tanggal, "")
            // A 7-character filter is treated as a year-month prefix (yyyy-MM). Any other
            // non-blank value must equal the whole normalized date.
            val matchesDate = if (tanggalRaw.length == 7) {
                dbDate.startsWith(tanggalRaw)
            } else {
                dbDate.equals(tanggalRaw, ignoreCase = true)
            }
            if (!matchesDate) return false
        }
        val fcbaKey = normalizeOptionalAll(fcba)
        
        // MGR and KSI levels skip the afdeling filter
        val upperLevel = level?.trim()?.uppercase(Locale.ROOT)
        val isMgr = upperLevel == "MGR" || upperLevel == "KSI"
        val afdelingKey = normalizeOptionalAll(if (isMgr) "" else afdeling)
        
        // AST, MD1, MGR and KSI levels skip the kemandoran filter
        val isAst = upperLevel == "AST" || upperLevel == "MD1" || upperLevel == "MGR" || upperLevel == "KSI"

        // A blank or absent fcba key disables this filter.
        if (!fcbaKey.isNullOrBlank()) {
            val rowFcba = item.fcba?.trim().orEmpty()
            if (!rowFcba.equals(fcbaKey, ignoreCase = true)) return false
        }
        if (!afdelingKey.isNullOrBlank()) {
            val rowAfdeling = item.afdeling?.trim().orEmpty()
            if (cleanAfd(rowAfdeling) != cleanAfd(afdelingKey)) return false
        }
        val kemKey = normalizeOptionalAll(kemandoran)
        if (!isAst && !kemKey.isNullOrBlank()) {
            val rowKem = item.kemandoran?.trim().orEmpty()
            if (rowKem.isBlank() || rowKem == "-") {
                // Rows without a kemandoran are kept only while they are local-pending.
                if (!isLocalPanenPending(item)) return false
            } else {
                val rowC = rowKem.equals(kemKey, ignoreCase = true)
                if (!rowC) {
                    // Fall back to comparing the trailing digits of both codes
                    val kEnum = extractTrailingDigitsOrNull(kemKey)
                    val rEnum = extractTrailingDigitsOrNull(rowKem)
                    val matchesNum = !kEnum.isNullOrBlank() && !rEnum.isNullOrBlank() && kEnum == rEnum
                    
                    if (!matchesNum) return false
                }
            }
        }
        return true
    }

    suspend fun updateLocalPanenImagePath(
        context: Context,
        nodokumen: String,
        path: String,
    ) {
        // Load, modify and save run under the mutex so two updates through this method cannot
        // overwrite each other's queue changes.
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val queue = loadQueue(context)
                var changed = false
                queue.forEach {
                    // Every queued entry with this nodokumen gets the path. The queue is saved
                    // only if at least one entry changed.
                    if (it.nodokumen == nodokumen) {
                        it.image1 = path
                        changed = true
                    }
                }
                if (changed) saveQueue(context, queue)
                queue
            }
        }
    }

    fun buildLocalPanenCardId(fcba: String?, cardId: String?): String? {
        if (fcba.isNullOrBlank()) return null
        val kode = cardId
        // Both parts are trimmed. For example, " F1" and "12 " give "F1-12". A blank cardId gives
        // null.
        return if (kode.isNullOrBlank()) null else "${fcba.trim()}-${kode.trim()}"
    }
}
