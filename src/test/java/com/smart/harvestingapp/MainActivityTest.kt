/*
 * Drives the app from launch through login to the bottom tabs under Robolectric, with one test per
 * account level and one for registering a substitute from the login screen. A rule chain first
 * starts the stub server, sets up WorkManager, grants permissions and clears the session, and only
 * then lets the compose rule launch MainActivity, so every test starts on the login screen.
 * logInAndOpenTabs fills the form and waits until both the login view model is done and the Home
 * tab shows. It then checks that the number of selectable nodes equals the expected labels and
 * clicks each tab until it reports selected. Every wait idles the Robolectric main looper on each
 * poll.
 */
package com.smart.harvestingapp

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.login.LoginViewModel
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The start as a user meets it: MainActivity -> AppNavHost -> MainTabs, logging in as each level. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test reads and clears the session through its own SessionStore on the application
     * context, and the substitute test's final assertions expect it to see what the app saved.
     */
    private val store = SessionStore(context)
    // Effects are dispatched to the main thread as on a device.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    // Before the activity starts: the server is up, the permissions are granted, nobody is logged in.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // RuleChain.outerRule wraps the rule passed to around, so this runs before the compose
        // rule launches MainActivity, and the activity never sees a token left by an earlier test.
        override fun before() {
            // ensureStarted returns at once when something already listens on the stub port, so
            // calling it before every test costs only a socket probe.
            StubServer.ensureStarted()
            // Robolectric runs no start-up provider: WorkManager is set up as the manifest would, its
            // workers on their own threads.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                context, Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build()
            )
            // These permissions are granted before the activity exists, so screens that check them
            // find them already held.
            shadowOf(context).grantPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // clear is a suspend call and must finish before launch; a stored token would skip the
            // login screen, as the second launch in the MGR test shows.
            runBlocking { store.clear() }
        }
    }).around(compose)

    /**
     * Each poll idles the main looper before testing the condition, so runnables posted from
     * background threads run while the test waits. The wait fails after 60 seconds.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(60_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * The match is exact by default; substring = true is used for list entries whose text only
     * begins with the searched part.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A tab must be selectable and carry the label, so plain text with the same words elsewhere on
     * the screen does not match.
     */
    private fun tab(label: String): SemanticsNodeInteraction =
        compose.onNode(isSelectable() and hasText(label))

    /**
     * tabs lists every tab the level should have. Because the count check compares against all
     * selectable nodes, the main screen must show no selectable node other than these tabs.
     */
    private fun logInAndOpenTabs(username: String, password: String, vararg tabs: String) {
        // "Masuk" is waited for as the sign that the login screen is up; the same text labels the
        // submit button clicked below.
        waitForText("Masuk")
        // The form keeps the last account's user ID.
        compose.onNode(hasText("User ID")).performTextClearance()
        compose.onNode(hasText("User ID")).performTextInput(username)
        compose.onNode(hasText("Password")).performTextInput(password)
        // The button is scrolled into view first because performClick needs a node that can be
        // hit.
        compose.onNode(hasText("Masuk")).performScrollTo().performClick()
        // The tabs show as soon as the token is stored; the login-time sync then ends with its own
        // navigation to the same tabs.
        val login = ViewModelProvider(compose.activity)[LoginViewModel::class.java]
        // Home alone can appear before the login-time sync ends. Also waiting for isLoading to be
        // false lets that sync finish its own navigation before the tabs are counted and clicked.
        waitFor { !login.ui.value.isLoading && compose.onAllNodes(isSelectable() and hasText("Home")).fetchSemanticsNodes().isNotEmpty() }
        val shown = compose.onAllNodes(isSelectable()).fetchSemanticsNodes().size
        // For example, KRP expects four tabs (Home, Absensi, TPH, Hasil Panen), so exactly four
        // selectable nodes must be on screen.
        assertEquals(tabs.size, shown)
        for (label in tabs) {
            tab(label).performClick()
            // assertIsSelected throws while the tab is not yet selected; runCatching turns that
            // into a boolean the poll can retry.
            waitFor { runCatching { tab(label).assertIsSelected() }.isSuccess }
        }
    }

    /**
     * Each level test fixes the exact tab set: KRP and MDP get four tabs, KRT five, AST four, and
     * MGR and ADM three each.
     */
    @Test
    fun krpReachesItsTabs() = logInAndOpenTabs("krp01", "krp123", "Home", "Absensi", "TPH", "Hasil Panen")

    @Test
    fun krtReachesItsTabs() = logInAndOpenTabs("krt01", "krt123", "Home", "Absensi", "Cek Doket", "Muat", "SPB")

    @Test
    fun mdpReachesItsTabs() = logInAndOpenTabs("mdp01", "mdp123", "Home", "Absensi", "Cek Doket", "NFC-R")

    /**
     * AST has no Absensi tab but does have TPH, unlike MDP with the same count.
     */
    @Test
    fun astReachesItsTabs() = logInAndOpenTabs("ast01", "ast123", "Home", "TPH", "Cek Doket", "NFC-R")

    @Test
    fun mgrReachesItsTabsAndASecondLaunchSkipsTheLogin() {
        logInAndOpenTabs("mgr01", "mgr123", "Home", "Cek Doket", "NFC-R")
        // recreate destroys and restarts the activity in the same process, so the session saved at
        // login is still there.
        compose.activityRule.scenario.recreate()
        // Only the Home tab is waited for: the login form is never filled, so reaching the tabs
        // shows the relaunch skipped the login.
        waitFor { compose.onAllNodes(isSelectable() and hasText("Home")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun admReachesItsTabs() = logInAndOpenTabs("adm01", "adm123", "Home", "TPH", "Cek Doket")

    @Test
    fun aSubstituteRegistersFromTheLoginScreenAndLogsInWithTheReplacedPersonsScope() {
        // The base-36 timestamp gives each run a new username, so repeated runs against the same
        // stub server register a new account each time.
        val username = "pgt" + System.currentTimeMillis().toString(36)
        waitForText("Daftar Pengganti KRP")
        compose.onNode(hasText("Daftar Pengganti KRP")).performScrollTo().performClick()
        waitForText("Cari User")
        // The search filters users by the Kebun (FCBA) and Afdeling typed here; these values come
        // back later as the new account's scope.
        compose.onNode(hasText("Kebun (FCBA)")).performTextInput("EST1")
        compose.onNode(hasText("Afdeling")).performTextInput("AFD01")
        compose.onNode(hasText("Cari User")).performScrollTo().performClick()
        // Result entries begin with the username followed by " - ", so a substring match finds the
        // krp01 entry whatever follows it.
        waitForText("krp01 - ", substring = true)
        compose.onNode(hasText("krp01 - ", substring = true)).performScrollTo().performClick()
        // The employee ID is checked against the server, and the form then shows that employee's
        // full name, which is waited for below.
        compose.onNode(hasText("ID Karyawan")).performTextInput("K1003")
        compose.onNode(hasText("Cek")).performScrollTo().performClick()
        waitForText("Hendra Mandor Panen")
        compose.onNode(hasText("Username")).performTextInput(username)
        compose.onNode(hasText("Password")).performTextInput("ganti123")

        // Without a photo the form is refused.
        compose.onNode(hasText("Daftar")).performScrollTo().performClick()
        waitForText("Lengkapi data, pilih user yang digantikan dan ambil foto")
        // "Ambil" is the capture button of the camera view; "Ulangi Foto" only appears once a
        // photo has been taken.
        compose.onNode(hasText("Ambil Foto")).performScrollTo().performClick()
        waitForText("Ambil")
        compose.onNode(hasText("Ambil")).performClick()
        waitForText("Ulangi Foto")
        compose.onNode(hasText("Daftar")).performScrollTo().performClick()

        // Registered, the screen returns to the login, where the new account signs in as a KRP.
        logInAndOpenTabs(username, "ganti123", "Home", "Absensi", "TPH", "Hasil Panen")
        runBlocking {
            // The session holds the replaced user's level, unit, afdeling and gang, with the
            // employee ID and name taken from the ID check.
            assertEquals(listOf("KRP", "EST1", "AFD01", "PN01", "K1003", "Hendra Mandor Panen"),
                listOf(store.levelFlow, store.fcbaFlow, store.afdelingFlow, store.gangcodeFlow, store.idkaryawanFlow,
                    store.fullnameFlow).map { it.first() })
            // A photo reference must also have been stored for the new account.
            assertTrue(!store.photoFlow.first().isNullOrBlank())
        }
    }
}
