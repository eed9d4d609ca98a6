/*
 * Checks AppUpdateGate's dialogs against the server's version answer. The cases are an optional
 * update that downloads the APK and opens the installer, Later revealing the wrapped content, a
 * forced update that stays when a later check fails, and a forced update that first opens the
 * unknown-sources setting. showGate sets the installed version and install permission before
 * composing the gate. The tests then poll the main looper for texts, started intents and log
 * lines.
 */
package com.smart.harvestingapp.ui.update

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.FileProviderRoots
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class AppUpdateGateTest {
    // Effects run on the main thread as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)

    // The stand-in server's latest version is 1.5.48, its minimum 1.0.0.
    private fun showGate(installedVersion: String, mayInstall: Boolean) {
        StubServer.ensureStarted()
        FileProviderRoots.forget()
        val pm = shadowOf(rule.activity.packageManager)
        // Overwrites the version name in the shadow package info of the app's own package.
        pm.getInternalMutablePackageInfo(rule.activity.packageName).versionName = installedVersion
        pm.setCanRequestPackageInstalls(mayInstall)
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        rule.setContent { HarvestingAppTheme { AppUpdateGate(store) { Text("Isi aplikasi") } } }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so the condition stays false
     * until the text appears or 20 seconds pass.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun optionalUpdateDownloadsAndOpensTheInstaller() {
        // 1.5.0 is below the latest 1.5.48 but not below the minimum 1.0.0, so the optional dialog
        // is shown.
        showGate("1.5.0", mayInstall = true)
        waitForText("Update Tersedia")
        rule.onNodeWithText("Update").performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so each poll sees only a newly
        // started activity.
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); started = shadowOf(rule.activity).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("com.smart.harvestingapp.FileProvider", started!!.data!!.authority)
        // The download is named after the latest version: update-1.5.48.apk under the cache's
        // update folder.
        val apk = File(rule.activity.cacheDir, "update/update-1.5.48.apk")
        assertTrue(apk.length() > 0)
        waitForText("Installer dibuka. Lanjutkan proses instalasi.")
    }

    @Test
    @Config(instrumentedPackages = ["com.smart.harvestingapp.ui.update"]) // its clock is Robolectric's
    fun forcedDialogStaysWhenALaterCheckFails() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        // 0.9.0 is below the minimum 1.0.0, which makes the update forced.
        showGate("0.9.0", mayInstall = true)
        waitForText("Update Wajib")
        // The resume check after the cooldown reaches no server.
        val service = ApiClient::class.java.getDeclaredField("service").apply { isAccessible = true }
        val reachable = service.get(null)
        service.set(null, Retrofit.Builder().baseUrl("https://127.0.0.1:9/").addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java))
        try {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
            // Stepping down to STARTED and back to RESUMED makes the activity resume again, 16
            // more minutes after the first check.
            rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.waitUntil(20_000) {
                ShadowLooper.idleMainLooper()
                // Two Gate check result logs mean both the first check and the failed resume check
                // have finished before the dialog is checked.
                ShadowLog.getLogsForTag("AppUpdate").count { it.msg.startsWith("Gate check result") } == 2
            }
            rule.waitForIdle()
            rule.onNodeWithText("Update Wajib").assertExists()
        } finally {
            service.set(null, reachable)
        }
    }

    @Test
    fun laterHidesTheOptionalDialog() {
        showGate("1.5.0", mayInstall = true)
        waitForText("Nanti Saja")
        // Nanti Saja closes the optional dialog and leaves the wrapped content showing.
        rule.onNodeWithText("Nanti Saja").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Update Tersedia").assertDoesNotExist()
        rule.onNodeWithText("Isi aplikasi").assertExists()
    }

    @Test
    fun forcedUpdateWithoutInstallPermissionOpensItsSettingsFirst() {
        showGate("0.9.0", mayInstall = false)
        waitForText("Update Wajib")
        // A forced dialog offers no Nanti Saja, only Keluar and Update.
        rule.onNodeWithText("Nanti Saja").assertDoesNotExist()
        rule.onNodeWithText("Keluar").assertExists()
        rule.onNodeWithText("Update").performClick()
        var started: Intent? = null
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); started = shadowOf(rule.activity).nextStartedActivity; started != null }
        // Without install permission, Update first opens the unknown-app-sources settings page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started!!.action)
        waitForText("Izinkan instalasi dari sumber ini di halaman pengaturan.")
    }
}
