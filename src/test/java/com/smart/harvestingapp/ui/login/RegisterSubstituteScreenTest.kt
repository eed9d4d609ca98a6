package com.smart.harvestingapp.ui.login

import android.app.Application
import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterSubstituteScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val api = ApiClient.createApiService(store)
    private val stamp = System.currentTimeMillis().toString(36)

    private fun loginAs(username: String, password: String) = runBlocking {
        val res = api.login(LoginRequest(username, password))
        store.saveLoginFromUser(res.token!!, res.user!!)
        res.user!!
    }

    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun substituteIsRegisteredWithTheReplacedPersonsScopeAndPhoto() {
        StubServer.ensureStarted()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        loginAs("ast01", "ast123")
        var registered = false
        rule.setContent { HarvestingAppTheme { RegisterSubstituteScreen("KRP", store) { registered = true } } }

        rule.onNodeWithText("Kebun (FCBA)").performTextInput("EST1")
        rule.onNodeWithText("Afdeling").performTextInput("AFD01")
        rule.onNodeWithText("Cari User").performScrollTo().performClick()
        waitForText("krp01 - ")
        rule.onNodeWithText("krp01", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("ID Karyawan").performTextInput("K1003")
        rule.onNodeWithText("Cek").performScrollTo().performClick()
        waitForText("Hendra Mandor Panen")
        rule.onNodeWithText("Username").performTextInput("pgt$stamp")
        rule.onNodeWithText("Password").performTextInput("ganti123")

        // Without a photo the form is refused.
        rule.onNodeWithText("Daftar").performScrollTo().performClick()
        waitForText("Lengkapi data, pilih user yang digantikan dan ambil foto")

        rule.onNodeWithText("Ambil Foto").performScrollTo().performClick()
        rule.onNodeWithText("Ambil").performClick()
        waitForText("Ulangi Foto")
        rule.onNodeWithText("Daftar").performScrollTo().performClick()
        rule.waitUntil(20_000) { registered }

        val user = loginAs("pgt$stamp", "ganti123")
        assertEquals(listOf("KRP", "EST1", "AFD01", "PN01", "K1003", "Hendra Mandor Panen"),
            listOf(user.level, user.fcba, user.afdeling, user.gangcode, user.idkaryawan, user.fullname))
        assertTrue(!user.photo.isNullOrBlank())
    }

    @Test
    fun passwordChangeNeedsTheCurrentPassword() = runBlocking {
        StubServer.ensureStarted()
        val text = "text/plain".toMediaType()
        val fields = mapOf("username" to "cp$stamp", "password" to "lama123", "fullname" to "Uji Ganti", "level" to "KRP")
            .mapValues { it.value.toRequestBody(text) }
        val photo = MultipartBody.Part.createFormData("photo", "p.jpg", ByteArray(4).toRequestBody("image/jpeg".toMediaType()))
        assertTrue(registerUser(api, fields, photo).isSuccessful)
        loginAs("cp$stamp", "lama123")

        assertEquals("Password saat ini salah", changePassword(api, "keliru", "baru456").exceptionOrNull()?.message)
        assertTrue(changePassword(api, "lama123", "baru456").isSuccess)
        assertEquals("cp$stamp", loginAs("cp$stamp", "baru456").username)
    }
}
