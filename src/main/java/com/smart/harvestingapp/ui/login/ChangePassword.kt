package com.smart.harvestingapp.ui.login

import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.ChangePasswordRequest
import com.smart.harvestingapp.data.network.ErrorTextParsedMsgMapType

/** The "message" of a JSON error body, or null when there is none. */
fun parseServerMessage(errorText: String?): String? = runCatching {
    Gson().fromJson<Map<String, Any?>>(errorText, ErrorTextParsedMsgMapType().type)?.get("message")?.toString()
}.getOrNull()?.takeIf { it.isNotBlank() }

/**
 * api/change-password (profile dialog). Success carries the server's message; a refusal fails
 * with it (e.g. a wrong current password).
 */
suspend fun changePassword(api: ApiService, currentPassword: String, newPassword: String): Result<String> = runCatching {
    val res = api.changePassword(ChangePasswordRequest(current_password = currentPassword, new_password = newPassword))
    val body = res.body()
    if (res.isSuccessful && body?.success == true) return@runCatching body.message ?: "Password berhasil diubah"
    throw IllegalStateException(parseServerMessage(res.errorBody()?.string()) ?: body?.message ?: "Gagal mengubah password (HTTP ${res.code()})")
}
