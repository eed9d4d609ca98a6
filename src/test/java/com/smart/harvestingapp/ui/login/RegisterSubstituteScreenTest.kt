/*
 * Checks against the stub server that changing a password needs the current one. The test
 * registers a fresh KRP user through a multipart form and logs in as that user. It then calls
 * changePassword with a wrong current password and then a right one.
 */
package com.smart.harvestingapp.ui.login

import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterSubstituteScreenTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val api = ApiClient.createApiService(store)
    /**
     * Current millis in base 36 makes the username cp<stamp> new on each run, so registration
     * doesn't clash with earlier runs.
     */
    private val stamp = System.currentTimeMillis().toString(36)

    private fun loginAs(username: String, password: String) = runBlocking {
        val res = api.login(LoginRequest(username, password))
        store.saveLoginFromUser(res.token!!, res.user!!)
        res.user!!
    }

    @Test
    fun passwordChangeNeedsTheCurrentPassword() = runBlocking {
        StubServer.ensureStarted()
        val text = "text/plain".toMediaType()
        val fields = mapOf("username" to "cp$stamp", "password" to "lama123", "fullname" to "Uji Ganti", "level" to "KRP")
            .mapValues { it.value.toRequestBody(text) }
        // A 4-byte zero photo part is enough to complete the form.
        val photo = MultipartBody.Part.createFormData("photo", "p.jpg", ByteArray(4).toRequestBody("image/jpeg".toMediaType()))
        assertTrue(registerUser(api, fields, photo).isSuccessful)
        loginAs("cp$stamp", "lama123")

        // A wrong current password fails with this message and leaves the old password valid for
        // the next call.
        assertEquals("Password saat ini salah", changePassword(api, "keliru", "baru456").exceptionOrNull()?.message)
        assertTrue(changePassword(api, "lama123", "baru456").isSuccess)
        // Logging in with the new password shows that the change was stored.
        assertEquals("cp$stamp", loginAs("cp$stamp", "baru456").username)
    }
}
