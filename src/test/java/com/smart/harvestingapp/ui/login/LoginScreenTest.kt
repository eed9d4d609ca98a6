/*
 * Tests the login screen submitting to LoginViewModel and AuthRepository over whichever ApiService
 * each test passes to showLogin. Each test types into the User ID and Password fields and presses
 * Masuk. It then polls either for the signedIn callback or for an error text. The online login is
 * checked for what it leaves behind: session level, token, last username and sync caches. The
 * offline login uses a Retrofit client pointed at a closed local port.
 */
package com.smart.harvestingapp.ui.login

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.UserDto
import com.smart.harvestingapp.data.repository.AuthRepository
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = SessionStore(context)
    /**
     * Set only by the sign-in callback, so null means no login went through.
     */
    private var signedIn: UserDto? = null

    // As AppNavHost joins them: the screen submits to LoginViewModel, which signs in through AuthRepository.
    private fun showLogin(api: ApiService) {
        StubServer.ensureStarted()
        rule.setContent {
            HarvestingAppTheme {
                // remember keeps one view model across recompositions, so its ui state survives
                // while the test types.
                val vm = remember { LoginViewModel(AuthRepository(api, store, context)) }
                val ui by vm.ui.collectAsState()
                LoginScreen(ui, store, onSubmit = { u, p -> vm.signIn(u, p) { signedIn = it } }, onGoRegister = {})
            }
        }
    }

    private fun submit(username: String, password: String) {
        // Clearing each field first lets submit be called again on the same screen with fresh
        // values.
        rule.onNodeWithText("User ID").performTextClearance()
        rule.onNodeWithText("User ID").performTextInput(username)
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Masuk").performScrollTo().performClick()
    }

    // LoginViewModel works on Dispatchers.Main: Robolectric's paused main looper is run while waiting.
    private fun waitFor(timeoutMillis: Long, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { ShadowLooper.idleMainLooper(); condition() }

    private fun waitForText(text: String) = waitFor(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun krpLogsInOnlineWithSessionLastLoginAndSyncCaches() {
        // Starts from an empty session, so the values checked below come from this login alone.
        runBlocking { store.clear() }
        showLogin(ApiClient.createApiService(store))
        submit("krp01", "krp123")
        // Login also fills the sync caches, hence the long wait.
        waitFor(60_000) { signedIn != null }
        runBlocking {
            assertEquals("KRP", store.levelFlow.first())
            assertTrue(!store.getTokenBlocking().isNullOrBlank())
            assertEquals("krp01", store.getLastUsername())
            // A true syncSectionOkFlow together with a non-empty section_db.json shows that the
            // section sync ran during login.
            assertEquals(true, store.syncSectionOkFlow.first())
        }
        assertTrue(File(context.filesDir, "sync_cache/section_db.json").length() > 0)
        // The month's harvest of the user's kemandoran was pulled at login.
        assertTrue(File(context.filesDir, "sync_cache/panen_local.json").readText().contains("PN01"))
    }

    @Test
    fun blankFieldsAndWrongPasswordAreRefusedWithTheirMessages() {
        showLogin(ApiClient.createApiService(store))
        // A username of two spaces counts as blank, the same as the empty password.
        submit("  ", "")
        waitForText("User ID dan Password wajib diisi")
        submit("krt01", "salah")
        waitForText("Username atau password salah")
        assertEquals(null, signedIn)
    }

    @Test
    fun offlineLoginTakesOnlyTheLastOnlineAccount() {
        StubServer.ensureStarted()
        // An online login first makes mgr01 the last online account.
        runBlocking { AuthRepository(ApiClient.createApiService(store), store, context).login("mgr01", "mgr123").getOrThrow() }
        // Nothing listens on port 9: every call fails to connect.
        val unreachable = Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        // Another account, even with its right password, is refused.
        assertTrue(runBlocking { AuthRepository(unreachable, store, context).login("krp01", "krp123") }.isFailure)
        showLogin(unreachable)
        // Offline, even the last user with a wrong password gets this same message.
        submit("mgr01", "salah")
        waitForText("Login offline hanya bisa menggunakan user terakhir")
        assertEquals(null, signedIn)
        submit("mgr01", "mgr123")
        waitFor(30_000) { signedIn != null }
        // The level comes from the saved account, because no server can be reached.
        assertEquals("MGR", signedIn!!.level)
    }
}
