/*
 * Keeps the signed-in session, profile fields, per-dataset sync results, server choices and the
 * record of the last online login in one Preferences DataStore file. Each value is exposed as a
 * Flow and written through suspend edit calls. Online login goes through saveLoginFromUser, which
 * fills blank fields from the cached users.json list before saveLogin writes the active session
 * keys. saveLastLogin separately stores a salted PBKDF2 hash of the password under the last_ keys.
 * tryOfflineLogin checks a password against that hash and, on a match, copies the last_ profile
 * into the active session through saveLogin.
 */
package com.smart.harvestingapp.data.session

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.UserDto
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * Top-level delegate, so every SessionStore in the process shares one DataStore backed by the file
 * named session; a second DataStore opened on that same file would fail, so access must go through
 * this property.
 */
private val Context.dataStore by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    // The key strings are the names stored on disk; renaming one leaves the old value orphaned and
    // its getter reads null. These unprefixed keys hold the active session that saveLogin writes.
    internal val keyToken = stringPreferencesKey("token")
    internal val keyUserId = longPreferencesKey("user_id")
    internal val keyServer1Type = stringPreferencesKey("server1_type")
    internal val keyServer1Active = booleanPreferencesKey("server1_active")
    internal val keyServer2Type = stringPreferencesKey("server2_type")
    internal val keyServer2Active = booleanPreferencesKey("server2_active")
    internal val keyUsername = stringPreferencesKey("username")
    internal val keyLevel = stringPreferencesKey("level")
    internal val keyPosition = stringPreferencesKey("position")
    internal val keyFullname = stringPreferencesKey("fullname")
    internal val keyFcba = stringPreferencesKey("fcba")
    internal val keyAfdeling = stringPreferencesKey("afdeling")
    internal val keyGangcode = stringPreferencesKey("gangcode")
    internal val keyIdkaryawan = stringPreferencesKey("idkaryawan")
    // Each synced dataset has three keys: an ok flag, the time of its last success and that
    // success's record count, all written by its saveSync...Result method.
    internal val keySyncUsersOk = booleanPreferencesKey("sync_users_ok")
    internal val keySyncEmployeeOk = booleanPreferencesKey("sync_employee_ok")
    internal val keySyncTphOk = booleanPreferencesKey("sync_tph_ok")
    internal val keySyncVehicleOk = booleanPreferencesKey("sync_vehicle_ok")
    internal val keySyncUsersAt = longPreferencesKey("sync_users_at")
    internal val keySyncEmployeeAt = longPreferencesKey("sync_employee_at")
    internal val keySyncTphAt = longPreferencesKey("sync_tph_at")
    internal val keySyncVehicleAt = longPreferencesKey("sync_vehicle_at")
    internal val keySyncUsersCount = intPreferencesKey("sync_users_count")
    internal val keySyncEmployeeCount = intPreferencesKey("sync_employee_count")
    internal val keySyncTphCount = intPreferencesKey("sync_tph_count")
    internal val keySyncVehicleCount = intPreferencesKey("sync_vehicle_count")
    internal val keySyncSectionOk = booleanPreferencesKey("sync_section_ok")
    internal val keySyncSectionAt = longPreferencesKey("sync_section_at")
    internal val keySyncSectionCount = intPreferencesKey("sync_section_count")
    internal val keySyncFieldOk = booleanPreferencesKey("sync_field_ok")
    internal val keySyncFieldAt = longPreferencesKey("sync_field_at")
    internal val keySyncFieldCount = intPreferencesKey("sync_field_count")
    // Session photo; unlike the other profile fields, saveLogin removes it when given null.
    internal val keyPhoto = stringPreferencesKey("photo")
    internal val keyLastPhoto = stringPreferencesKey("last_photo")
    // The last_ keys hold the record of the latest online login, written by saveLastLogin and read
    // back by tryOfflineLogin, getLastUsername and getLastTokenBlocking.
    internal val keyLastUserId = longPreferencesKey("last_user_id")
    internal val keyLastToken = stringPreferencesKey("last_token")
    internal val keyLastUsername = stringPreferencesKey("last_username")
    internal val keyLastPasswordSalt = stringPreferencesKey("last_password_salt")
    internal val keyLastPasswordHash = stringPreferencesKey("last_password_hash")
    internal val keyLastLevel = stringPreferencesKey("last_level")
    internal val keyLastPosition = stringPreferencesKey("last_position")
    internal val keyLastFullname = stringPreferencesKey("last_fullname")
    internal val keyLastFcba = stringPreferencesKey("last_fcba")
    internal val keyLastAfdeling = stringPreferencesKey("last_afdeling")
    internal val keyLastGangcode = stringPreferencesKey("last_gangcode")
    internal val keyLastIdkaryawan = stringPreferencesKey("last_idkaryawan")
    internal val keyLastStatus = stringPreferencesKey("last_status")
    internal val keyLastFccompanycode = stringPreferencesKey("last_fccompanycode")
    // Despite the last_ prefix, saveLogin also stamps this key, so it holds the time of whichever
    // of saveLogin or saveLastLogin ran most recently.
    internal val keyLastLoginAt = longPreferencesKey("last_login_at")

    // Each flow maps the whole preferences stream, so it re-emits, possibly with an unchanged
    // value, whenever any key in the store is edited; apply distinctUntilChanged to see real
    // changes only.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyToken] }
    val userIdFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keyUserId] }

    val usernameFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyUsername] }

    val levelFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyLevel] }

    val positionFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyPosition] }

    val fullnameFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyFullname] }

    val fcbaFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyFcba] }

    val afdelingFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyAfdeling] }

    val gangcodeFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyGangcode] }

    val idkaryawanFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyIdkaryawan] }

    // Null here means never saved; the defaults PROD, DEV and false are applied only in
    // getServerSettingsBlocking.
    val server1TypeFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyServer1Type] }
    val server1ActiveFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keyServer1Active] }
    val server2TypeFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyServer2Type] }
    val server2ActiveFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keyServer2Active] }

    // Null means the dataset was never recorded or its keys were removed, which differs from
    // false, a recorded failure.
    val syncUsersOkFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keySyncUsersOk] }
    val syncEmployeeOkFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keySyncEmployeeOk] }
    val syncTphOkFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keySyncTphOk] }
    val syncVehicleOkFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keySyncVehicleOk] }
    val syncUsersAtFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keySyncUsersAt] }
    val syncEmployeeAtFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keySyncEmployeeAt] }
    val syncTphAtFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keySyncTphAt] }
    val syncVehicleAtFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keySyncVehicleAt] }
    val syncUsersCountFlow: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[keySyncUsersCount] }
    val syncEmployeeCountFlow: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[keySyncEmployeeCount] }
    val syncTphCountFlow: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[keySyncTphCount] }
    val syncVehicleCountFlow: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[keySyncVehicleCount] }
    val syncSectionOkFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keySyncSectionOk] }
    val syncSectionAtFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keySyncSectionAt] }
    val syncSectionCountFlow: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[keySyncSectionCount] }
    val syncFieldOkFlow: Flow<Boolean?> = context.dataStore.data.map { prefs -> prefs[keySyncFieldOk] }
    val syncFieldAtFlow: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[keySyncFieldAt] }
    val syncFieldCountFlow: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[keySyncFieldCount] }

    // Type is inferred as Flow<Long?>; it stays null until some login time has been stored.
    val lastLoginAtFlow = context.dataStore.data.map { prefs ->
        prefs[keyLastLoginAt]
    }

     val photoFlow: Flow<String?> = context.dataStore.data.map { prefs -> prefs[keyPhoto] }

    // The token is always overwritten, and userId and photo are removed when absent, but a null
    // profile field leaves the previously stored value in place. Example: a call with level null
    // keeps the level stored by an earlier call.
    suspend fun saveLogin(
        token: String,
        userId: Long? = null,
        username: String?,
        level: String?,
        position: String?,
        fullname: String?,
        fcba: String?,
        afdeling: String?,
        gangcode: String?,
        idkaryawan: String?,
        photo: String? = null
    ) {
        // All writes run in one edit transaction, so collectors never see the new token alongside
        // profile fields from before this call.
        context.dataStore.edit { prefs ->
            prefs[keyToken] = token
            // Ids of zero or below count as unknown and remove any stored id rather than
            // persisting 0.
            if (userId != null && userId > 0L) {
                prefs[keyUserId] = userId
            } else {
                prefs.remove(keyUserId)
            }
            // Null means keep, not erase: a field missing from this call keeps whatever an earlier
            // call stored.
            if (username != null) {
                prefs[keyUsername] = username
            }
            if (level != null) {
                prefs[keyLevel] = level
            }
            if (position != null) {
                prefs[keyPosition] = position
            }
            if (fullname != null) {
                prefs[keyFullname] = fullname
            }
            if (fcba != null) {
                prefs[keyFcba] = fcba
            }
            if (afdeling != null) {
                prefs[keyAfdeling] = afdeling
            }
            if (gangcode != null) {
                prefs[keyGangcode] = gangcode
            }
            if (idkaryawan != null) {
                prefs[keyIdkaryawan] = idkaryawan
            }
            // Photo is the exception to keep-on-null: a null photo removes the stored one.
            if (photo != null) {
                prefs[keyPhoto] = photo
            } else {
                prefs.remove(keyPhoto)
            }
            // Stamps the shared last_login_at key with the device clock.
            prefs[keyLastLoginAt] = System.currentTimeMillis()
        }
    }


    // Each server field is trimmed, and a blank or null one falls back to the matching cached
    // user's value. Example: level "  " with cached level "2" saves "2"; with no cached match it
    // becomes null and saveLogin keeps the stored level. username falls back to an empty string
    // instead, which saveLogin writes. status and fccompanycode are merged but saveLogin takes no
    // such parameters, so they are not persisted here.
    suspend fun saveLoginFromUser(token: String, user: UserDto) {
        // Reads and parses users.json on the current coroutine's thread before anything is
        // written.
        val cached = loadCachedUser(user)
        val mergedUser = user.copy(
            username = user.username.trim().takeIf { it.isNotBlank() } ?: cached?.username ?: "",
            level = user.level?.trim()?.takeIf { it.isNotBlank() } ?: cached?.level,
            position = user.position?.trim()?.takeIf { it.isNotBlank() } ?: cached?.position,
            fullname = user.fullname?.trim()?.takeIf { it.isNotBlank() } ?: cached?.fullname,
            fcba = user.fcba?.trim()?.takeIf { it.isNotBlank() } ?: cached?.fcba,
            afdeling = user.afdeling?.trim()?.takeIf { it.isNotBlank() } ?: cached?.afdeling,
            gangcode = user.gangcode?.trim()?.takeIf { it.isNotBlank() } ?: cached?.gangcode,
            idkaryawan = user.idkaryawan?.trim()?.takeIf { it.isNotBlank() } ?: cached?.idkaryawan,
            status = user.status?.trim()?.takeIf { it.isNotBlank() } ?: cached?.status,
            fccompanycode = user.fccompanycode?.trim()?.takeIf { it.isNotBlank() } ?: cached?.fccompanycode,
            photo = user.photo?.trim()?.takeIf { it.isNotBlank() } ?: cached?.photo
        )
        // An id of 0 or less becomes null so saveLogin removes the stored id; a merged photo of
        // null removes the stored photo.
        saveLogin(
            token = token,
            userId = mergedUser.id.takeIf { it > 0L },
            username = mergedUser.username,
            level = mergedUser.level,
            position = mergedUser.position,
            fullname = mergedUser.fullname,
            fcba = mergedUser.fcba,
            afdeling = mergedUser.afdeling,
            gangcode = mergedUser.gangcode,
            idkaryawan = mergedUser.idkaryawan,
            photo = mergedUser.photo
        )
    }

    // A read or parse failure yields an empty list instead of throwing. Gson returns null for
    // empty file text, which the elvis turns into an empty list. The return inside runCatching
    // leaves loadCachedUsers directly because runCatching is inline.
    private fun loadCachedUsers(): List<UserDto> {
        return runCatching {
            val file = File(File(context.filesDir, "sync_cache"), "users.json")
            if (!file.exists()) return emptyList()
            val json = file.readText()
            // The anonymous TypeToken subclass keeps the List<UserDto> element type, so Gson
            // builds UserDto objects rather than maps.
            Gson().fromJson<List<UserDto>>(json, object : com.google.gson.reflect.TypeToken<List<UserDto>>() {}.type)
                ?: emptyList()
        }.getOrElse { emptyList() }
    }

    // Matches in priority order: id when positive, then trimmed username ignoring case, then
    // trimmed idkaryawan ignoring case; the first hit wins. Example: id 0 and username " ABC "
    // skip the id step and match a cached user named "abc". Returns null if the cache is empty or
    // nothing matches.
    private fun loadCachedUser(user: UserDto): UserDto? {
        val cachedUsers = loadCachedUsers()
        if (cachedUsers.isEmpty()) return null
        val id = user.id.takeIf { it > 0L }
        if (id != null) {
            cachedUsers.firstOrNull { it.id == id }?.let { return it }
        }
        val username = user.username.trim()
        if (username.isNotBlank()) {
            cachedUsers.firstOrNull { it.username.trim().equals(username, ignoreCase = true) }
                ?.let { return it }
        }
        val idkaryawan = user.idkaryawan?.trim().orEmpty()
        if (idkaryawan.isNotBlank()) {
            cachedUsers.firstOrNull {
                it.idkaryawan?.trim().orEmpty().equals(idkaryawan, ignoreCase = true)
            }?.let { return it }
        }
        return null
    }

    // OFFLINE MODE: simpan credential terakhir untuk offline login dengan verifikasi password
    suspend fun saveLastLogin(
        token: String,
        username: String,
        password: String,
        user: UserDto,
        atMillis: Long = System.currentTimeMillis()
    ) {
        // The username is trimmed before storing while the password is hashed exactly as given,
        // spaces included; tryOfflineLogin treats both the same way, so the two must change
        // together.
        val normalizedUsername = username.trim()
        // A fresh salt per call means saving the same password twice stores different hashes; the
        // salt is kept beside the hash so it can be verified later.
        val salt = generateSalt()
        val hash = derivePasswordHash(password, salt)
        // NO_WRAP keeps each value on one line: 16 salt bytes encode to 24 characters and 32 hash
        // bytes to 44.
        val saltEncoded = Base64.encodeToString(salt, Base64.NO_WRAP)
        val hashEncoded = Base64.encodeToString(hash, Base64.NO_WRAP)
        context.dataStore.edit { prefs ->
            prefs[keyLastUserId] = user.id
            prefs[keyLastToken] = token
            prefs[keyLastUsername] = normalizedUsername
            prefs[keyLastPasswordSalt] = saltEncoded
            prefs[keyLastPasswordHash] = hashEncoded
            // A null field skips its write, so the value left by an earlier saveLastLogin remains.
            user.level?.let { prefs[keyLastLevel] = it }
            user.position?.let { prefs[keyLastPosition] = it }
            user.fullname?.let { prefs[keyLastFullname] = it }
            user.fcba?.let { prefs[keyLastFcba] = it }
            user.afdeling?.let { prefs[keyLastAfdeling] = it }
            user.gangcode?.let { prefs[keyLastGangcode] = it }
            user.idkaryawan?.let { prefs[keyLastIdkaryawan] = it }
            user.status?.let { prefs[keyLastStatus] = it }
            user.fccompanycode?.let { prefs[keyLastFccompanycode] = it }
            user.photo?.let { prefs[keyLastPhoto] = it }
            // atMillis defaults to the current time and overwrites the same key that saveLogin
            // stamps.
            prefs[keyLastLoginAt] = atMillis
        }
    }

    // OFFLINE MODE: login offline hanya berhasil jika username dan password cocok dengan login terakhir
    suspend fun tryOfflineLogin(username: String, password: String): UserDto? {
        // Trimmed to the form saveLastLogin stored; the comparison below is exact and
        // case-sensitive, unlike the case-insensitive match in loadCachedUser.
        val normalizedUsername = username.trim()
        // One snapshot supplies every last_ value, so all reads below agree with each other.
        val prefs = context.dataStore.data.first()
        // Without a stored username, salt and hash there is nothing to check against, so offline
        // login fails with null.
        val lastUsername = prefs[keyLastUsername] ?: return null
        val saltEncoded = prefs[keyLastPasswordSalt] ?: return null
        val hashEncoded = prefs[keyLastPasswordHash] ?: return null

        if (normalizedUsername != lastUsername) return null

        // Corrupt Base64 in either stored value makes decode throw, which runCatching turns into a
        // null result instead of an exception.
        val salt = runCatching { Base64.decode(saltEncoded, Base64.NO_WRAP) }.getOrNull() ?: return null
        val expectedHash =
            runCatching { Base64.decode(hashEncoded, Base64.NO_WRAP) }.getOrNull() ?: return null
        // Re-derives with the stored salt and the fixed iteration count and key length; the result
        // matches the stored hash only if the same password was given.
        val actualHash = derivePasswordHash(password, salt)
        // MessageDigest.isEqual compares array contents; == on ByteArray would compare references
        // and never match here.
        if (!MessageDigest.isEqual(expectedHash, actualHash)) return null

        // Rebuilds the profile from the last_ keys; a missing id defaults to 0.
        val user = UserDto(
            id = prefs[keyLastUserId] ?: 0L,
            username = lastUsername,
            fullname = prefs[keyLastFullname],
            fcba = prefs[keyLastFcba],
            afdeling = prefs[keyLastAfdeling],
            gangcode = prefs[keyLastGangcode],
            level = prefs[keyLastLevel],
            position = prefs[keyLastPosition],
            idkaryawan = prefs[keyLastIdkaryawan],
            status = prefs[keyLastStatus],
            fccompanycode = prefs[keyLastFccompanycode],
            photo = prefs[keyLastPhoto]
        )
        // A missing last token becomes an empty string, which saveLogin then stores as the session
        // token.
        val token = prefs[keyLastToken] ?: ""
        // Promotes the offline record to the active session, so the token and profile flows emit
        // as after an online login. An id of 0 removes the session user id, and status and
        // fccompanycode reach only the returned object.
        saveLogin(
            token = token,
            userId = user.id.takeIf { it > 0L },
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
        return user
    }

    // Reads from the last_ record rather than the session, so it can return a name when no session
    // is active.
    suspend fun getLastUsername(): String? {
        val prefs = context.dataStore.data.first()
        return prefs[keyLastUsername]
    }

    // A failure only sets the flag to false, and the time and count of the last success stay.
    // Example: a success at t1 with count 120, then a failure, leaves ok false, at t1 and count
    // 120. A null count on success also keeps the previous count.
    suspend fun saveSyncUsersResult(ok: Boolean, count: Int? = null, atMillis: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[keySyncUsersOk] = ok
            if (ok) {
                prefs[keySyncUsersAt] = atMillis
                if (count != null) {
                    prefs[keySyncUsersCount] = count
                }
            }
        }
    }

    // Same rules as saveSyncUsersResult, applied to the employee keys.
    suspend fun saveSyncEmployeeResult(ok: Boolean, count: Int? = null, atMillis: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[keySyncEmployeeOk] = ok
            if (ok) {
                prefs[keySyncEmployeeAt] = atMillis
                if (count != null) {
                    prefs[keySyncEmployeeCount] = count
                }
            }
        }
    }

    // Same rules as saveSyncUsersResult, applied to the tph keys.
    suspend fun saveSyncTphResult(ok: Boolean, count: Int? = null, atMillis: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[keySyncTphOk] = ok
            if (ok) {
                prefs[keySyncTphAt] = atMillis
                if (count != null) {
                    prefs[keySyncTphCount] = count
                }
            }
        }
    }

    // Same rules as saveSyncUsersResult, applied to the vehicle keys.
    suspend fun saveSyncVehicleResult(ok: Boolean, count: Int? = null, atMillis: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[keySyncVehicleOk] = ok
            if (ok) {
                prefs[keySyncVehicleAt] = atMillis
                if (count != null) {
                    prefs[keySyncVehicleCount] = count
                }
            }
        }
    }

    // Same rules as saveSyncUsersResult, applied to the section keys.
    suspend fun saveSyncSectionResult(ok: Boolean, count: Int? = null, atMillis: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[keySyncSectionOk] = ok
            if (ok) {
                prefs[keySyncSectionAt] = atMillis
                if (count != null) {
                    prefs[keySyncSectionCount] = count
                }
            }
        }
    }

    // Same rules as saveSyncUsersResult, applied to the field keys.
    suspend fun saveSyncFieldResult(ok: Boolean, count: Int? = null, atMillis: Long = System.currentTimeMillis()) {
        context.dataStore.edit { prefs ->
            prefs[keySyncFieldOk] = ok
            if (ok) {
                prefs[keySyncFieldAt] = atMillis
                if (count != null) {
                    prefs[keySyncFieldCount] = count
                }
            }
        }
    }

    // The session holds one token, valid for every fcba the user works in.
    suspend fun getToken(fcba: String?): String? = tokenFlow.first()

    // runBlocking parks the calling thread until the DataStore yields its first value, which on
    // first access includes reading the file; for callers outside a coroutine.
    fun getTokenBlocking(): String? = runBlocking {
        tokenFlow.first()
    }

    // Returns the token of the last online login, not the session token, so it can return a value
    // while no session token is stored. runBlocking throws InterruptedException if the waiting
    // thread is interrupted; the annotation declares this for Java callers.
    @Throws(InterruptedException::class)
    fun getLastTokenBlocking(): String? = runBlocking {
        context.dataStore.data.map { prefs -> prefs[keyLastToken] }.first()
    }

    // Each server setting is saved in its own edit, so a reader between two calls can see a new
    // type beside an older active flag.
    suspend fun saveServer1Type(type: String) {
        context.dataStore.edit { prefs ->
            prefs[keyServer1Type] = type
        }
    }

    suspend fun saveServer1Active(active: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[keyServer1Active] = active
        }
    }

    suspend fun saveServer2Type(type: String) {
        context.dataStore.edit { prefs ->
            prefs[keyServer2Type] = type
        }
    }

    suspend fun saveServer2Active(active: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[keyServer2Active] = active
        }
    }

    // Missing active flags read as false, while missing types read as PROD and DEV. Each first()
    // call reads its own snapshot.
    fun getServerSettingsBlocking(): ServerSettings = runBlocking {
        val type1 = context.dataStore.data.map { prefs -> prefs[keyServer1Type] }.first()
        val active1 = context.dataStore.data.map { prefs -> prefs[keyServer1Active] ?: false }.first()
        val type2 = context.dataStore.data.map { prefs -> prefs[keyServer2Type] }.first()
        val active2 = context.dataStore.data.map { prefs -> prefs[keyServer2Active] ?: false }.first()
        ServerSettings(
            server1Type = type1 ?: "PROD",
            server1Active = active1,
            server2Type = type2 ?: "DEV",
            server2Active = active2
        )
    }

    // This removes the session and sync keys, the user id among them. The last_ credentials and
    // server settings are not touched, so offline login still works after clear.
    suspend fun clear() {
        context.dataStore.edit { prefs ->
            prefs.remove(keyToken)
            prefs.remove(keyUserId)
            prefs.remove(keyUsername)
            prefs.remove(keyLevel)
            prefs.remove(keyPosition)
            prefs.remove(keyFullname)
            prefs.remove(keyFcba)
            prefs.remove(keyAfdeling)
            prefs.remove(keyGangcode)
            prefs.remove(keyIdkaryawan)
            prefs.remove(keyPhoto)
            // Once removed, the sync flows emit null, the never-recorded state, rather than false.
            prefs.remove(keySyncUsersOk)
            prefs.remove(keySyncEmployeeOk)
            prefs.remove(keySyncTphOk)
            prefs.remove(keySyncVehicleOk)
            prefs.remove(keySyncSectionOk)
            prefs.remove(keySyncUsersAt)
            prefs.remove(keySyncEmployeeAt)
            prefs.remove(keySyncTphAt)
            prefs.remove(keySyncVehicleAt)
            prefs.remove(keySyncSectionAt)
            prefs.remove(keySyncUsersCount)
            prefs.remove(keySyncEmployeeCount)
            prefs.remove(keySyncTphCount)
            prefs.remove(keySyncVehicleCount)
            prefs.remove(keySyncSectionCount)
            prefs.remove(keySyncFieldOk)
            prefs.remove(keySyncFieldAt)
            prefs.remove(keySyncFieldCount)
        }
    }

    // Creates a new SecureRandom on each call; the salt is 16 bytes unless a caller passes another
    // size.
    private fun generateSalt(sizeBytes: Int = 16): ByteArray {
        val salt = ByteArray(sizeBytes)
        SecureRandom().nextBytes(salt)
        return salt
    }

    // PBKDF2 with HMAC-SHA256, 12000 iterations and a 256-bit key, giving 32 bytes. Neither value
    // is stored with the hash, so changing either makes every saved hash fail to verify, and
    // offline login returns null until the next saveLastLogin.
    private fun derivePasswordHash(password: String, salt: ByteArray): ByteArray {
        val iterations = 12000
        val keyLengthBits = 256
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, keyLengthBits)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }
}
