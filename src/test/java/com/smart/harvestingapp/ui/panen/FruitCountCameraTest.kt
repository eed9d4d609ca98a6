/*
 * Checks the doket form's fruit-bunch counter from model download to photo. setUp deletes the
 * on-device models directory, so the form first reports that no model is present. The test
 * downloads the model from the stub server, opens the camera until a live count above zero
 * appears, then takes a photo whose count must equal the live one. The rule runs composition
 * effects on Dispatchers.Main, so waitUntil idles the main looper on every poll. numberAfter reads
 * the integer following a label from the first text node that contains it.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The doket form's camera: its effects (download, live count, photo) run on the main thread as on a device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FruitCountCameraTest {
    /**
     * effectContext is experimental test API and requires the opt-in. It makes the form's effects
     * share the main looper, which the test drives by hand.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        val store = SessionStore(ctx)
        val res = ApiClient.createApiService(store).login(LoginRequest("krp01", "krp123"))
        store.saveLoginFromUser(res.token!!, res.user!!)
        // Without this, a model left by another test would skip the "belum ada di perangkat" state
        // the test waits for.
        File(ctx.filesDir, "models").deleteRecursively()
        Unit
    }

    /**
     * Idling the main looper inside the predicate lets the download, camera and counting work
     * queued on the main thread run while the rule waits.
     */
    private fun waitUntil(ms: Long, condition: () -> Boolean) = rule.waitUntil(ms) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * The node's text parts are joined, cut after the prefix and before the next space, then
     * parsed. For example, "Terdeteksi: 3 tandan" gives "3 tandan", then "3", then 3. It returns
     * null if no node matches or the part after the prefix is not a number.
     */
    private fun numberAfter(prefix: String): Int? = rule.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString()?.substringAfter(prefix)?.substringBefore(" ")?.toIntOrNull()

    @Test
    fun modelDownloadedFromServerCountsBunchesOnTheCameraPicture() {
        rule.setContent {
            HarvestingAppTheme { DoketPanenFormContent("001", "A01", "EST1", "AFD01", "PN01", "KRP", "Rina", "K1001") {} }
        }
        waitUntil(60_000) { rule.onAllNodes(hasText("Status model: belum ada di perangkat")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Unduh Server").performClick()
        waitUntil(60_000) { rule.onAllNodes(hasText("Status model: tersedia di perangkat")).fetchSemanticsNodes().isNotEmpty() }
        // More than 1000 bytes means a real model file was written, not an empty or truncated one.
        assertTrue(File(ctx.filesDir, "models/model_detect.onnx").length() > 1000)
        rule.onNodeWithText("Buka Kamera").performClick()
        // A longer allowance, because the count appears only after the camera frames have gone
        // through the model.
        waitUntil(120_000) { (numberAfter("Terdeteksi: ") ?: 0) > 0 }
        val live = numberAfter("Terdeteksi: ")!!
        rule.onNodeWithText("Ambil Foto").performClick()
        waitUntil(60_000) { numberAfter("Hitung AI: ") != null }
        assertEquals(3, live) // stubs/camera.jpg shows three bunches
        // The photo's count must agree with the live count on the same picture.
        assertEquals(live, numberAfter("Hitung AI: "))
    }
}
