/*
 * Drives the settings screen against the stub server after a real login as mgr01, checking that
 * server choices reach SessionStore and that logout asks for confirmation first. show() has to run
 * at the start of each test: it starts the stub server, saves the login token and user, then
 * composes PengaturanScreen with the store and api fields. The onLogout callback only sets
 * loggedOut, so the second test reads that flag and the stored token to tell whether logout ran.
 */
package com.smart.harvestingapp.ui.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.ServerSettings
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PengaturanScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The same store is handed to ApiClient and to the screen, so the login saved in show() is the
     * one both work from.
     */
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val api = ApiClient.createApiService(store)
    private var loggedOut = false

    private fun show() {
        StubServer.ensureStarted()
        runBlocking {
            val res = api.login(LoginRequest("mgr01", "mgr123"))
            store.saveLoginFromUser(res.token!!, res.user!!)
        }
        rule.setContent { HarvestingAppTheme { PengaturanScreen(store, api, onBack = {}, onLogout = { loggedOut = true }) } }
    }

    @Test
    fun serverChoiceIsSavedForApiClient() {
        show()
        // The first DEV node and the second PROD node are clicked; the expected settings below
        // read server 1 as DEV and server 2 as PROD.
        rule.onAllNodesWithText("DEV (dev.panen.example)")[0].performClick()
        rule.onAllNodesWithText("PROD (app.panen.example)")[1].performClick()
        // Each choice also marks its server active, as ApiClient routes only to active servers.
        rule.waitUntil(5_000) { store.getServerSettingsBlocking() == ServerSettings("DEV", true, "PROD", true) }
        // Writes server 1 back as PROD and server 2 as DEV, both inactive, once the check has
        // passed.
        runBlocking { store.saveServer1Type("PROD"); store.saveServer1Active(false); store.saveServer2Type("DEV"); store.saveServer2Active(false) }
    }

    @Test
    fun updateCheckThenLogoutAfterConfirmation() {
        show()
        // The installed version (1.5.48) is the server's latest.
        rule.onNodeWithText("Cek Update").performClick()
        // The update check goes through the stub server, so the up-to-date message can take up to
        // 20 s to show.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Aplikasi sudah versi terbaru")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Cek Ulang").assertExists()

        rule.onNodeWithText("Logout").performScrollTo().performClick()
        // Cancelling the dialog has to leave the logout callback uncalled.
        rule.onNodeWithText("Batal").performClick()
        assertEquals(false, loggedOut)
        rule.onNodeWithText("Logout").performScrollTo().performClick()
        // While the dialog is open two nodes read Logout, and the last one is taken as the
        // dialog's confirm button.
        rule.onAllNodesWithText("Logout").onLast().performClick()
        rule.waitUntil(20_000) { loggedOut }
        // Logging out has to clear the saved token as well as call onLogout.
        assertNull(store.getTokenBlocking())
    }
}
