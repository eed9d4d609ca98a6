/*
 * Covers the harvest doket detail screen and the NFC reader screen, using a fake NFC adapter and a
 * fake MIFARE Classic card. setUp logs in as krp01 and empties the local harvest list, and each
 * test uses a document number unique to the run. The first test creates the doket on the stub
 * server and lets the screen download its photo. It then writes the doket to a card and follows
 * the card id into local storage and onto the server. The second test fills a card, reads it on
 * NfcRScreen and clears its data sectors.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Application
import android.nfc.tech.MifareClassic
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.FakeMifareCard
import com.smart.harvestingapp.testing.FakeNfc
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DoketPanenDetailAndNfcRTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = SessionStore(ctx)
    private val api = ApiClient.createApiService(store)
    /**
     * Takes the form EST1/01/A01-1/<ddMMyy>/D<nanoTime>, so each run makes a new document number.
     */
    private val doc = "EST1/01/A01-1/${SimpleDateFormat("ddMMyy", Locale.US).format(Date())}/D${System.nanoTime()}"

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        val res = api.login(LoginRequest("krp01", "krp123"))
        store.saveLoginFromUser(res.token!!, res.user!!)
        PanenLocalStore.saveLocalPanen(ctx, emptyList())
        // Ends the runBlocking block with Unit so that setUp returns Unit, which JUnit needs of a
        // @Before method.
        Unit
    }

    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun detailDownloadsThePhotoAndWritesTheDoketToACardThenSyncsItsCardId() = runBlocking {
        val fields = mapOf(
            "nodokumen" to doc, "tanggal" to SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), "kode_karyawan" to "K2001",
            "fcba" to "EST1", "afdeling" to "AFD01", "kemandoran" to "PN01", "tph" to "001", "fieldcode" to "A01", "output" to "42"
        ).mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val photo = File("stubs/camera.jpg").readBytes().toRequestBody("image/jpeg".toMediaType())
        // The doket is first created on the stub server with the camera stub as its image.
        val remote = api.createPanenMultipart(fields, MultipartBody.Part.createFormData("images", "doket.jpg", photo)).data!!
        // Marked Synced with no local image path, so the only copy of the photo is on the server.
        val local = remote.copy(status_harvesting = "Synced", local_image_path = null)
        PanenLocalStore.saveLocalPanen(ctx, listOf(local))
        FakeNfc.enable(ctx)
        // Sector 1 holds the card's identity text, FCBA EST1 and card id 12.
        val card = FakeMifareCard().apply { writeText(1, "FCBA: EST1 CARD_ID: 12") }

        rule.setContent { HarvestingAppTheme { DoketPanenDetailScreen(local, api) {} } }
        // Done once the detail screen has saved the downloaded photo and recorded its path
        // locally.
        rule.waitUntil(30_000) { runBlocking { PanenLocalStore.loadLocalPanen(ctx) }.single().local_image_path != null }
        val saved = File(PanenLocalStore.loadLocalPanen(ctx).single().local_image_path!!)
        assertTrue(saved.readBytes().contentEquals(File("stubs/camera.jpg").readBytes()))
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Foto Doket")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("Menu Aksi").performClick()
        rule.onNodeWithText("Tulis ke NFC").performClick()
        waitForText("Tempelkan kartu NFC")
        // The card is presented twice: first for the write, then again when the screen asks for
        // verification.
        assertTrue(card.present(rule.activity))
        waitForText("verifikasi")
        assertTrue(card.present(rule.activity))
        // The stored card id joins FCBA and CARD_ID, so EST1 and 12 give "EST1-12".
        rule.waitUntil(30_000) { runBlocking { PanenLocalStore.loadLocalPanen(ctx) }.single().card_id == "EST1-12" }
        // The payload written to the tag parses back as HarvestData with this doket's number.
        assertEquals(doc, Gson().fromJson(readPanenPayloadFromTag(card.tag), HarvestData::class.java).noDokumen)
        // The card id also has to reach the server's record of the doket.
        rule.waitUntil(30_000) {
            runBlocking { api.getPanens(mapOf("nodokumen" to doc)).body()!!.data!!.single().card_id } == "EST1-12"
        }
    }

    @Test
    fun nfcRReadsTheCardAsATableAndClearsItsPayloadSectors() {
        val card = FakeMifareCard().apply { writeText(1, "FCBA: EST1 CARD_ID: 05") }
        // The payload is written straight to the tag, bypassing the detail screen.
        writePanenPayloadToTag(card.tag, Gson().toJson(mapOf("nodokumen" to doc, "output" to "17")))
        FakeNfc.enable(ctx)
        rule.setContent { HarvestingAppTheme { NfcRScreen() } }
        rule.waitForIdle()
        assertTrue(card.present(rule.activity))
        waitForText("Data pada kartu berhasil dibaca.")
        waitForText(doc)
        // The table shows the identity from sector 1 next to the payload.
        waitForText("Card ID: 05")
        waitForText("FCBA: EST1")

        rule.onNodeWithText("Hapus Data").performClick()
        // A sector under a key the app doesn't know: the clear stops there and shows no progress.
        val unknownKey = byteArrayOf(1, 2, 3, 4, 5, 6)
        card.setKeys(9, unknownKey, unknownKey)
        rule.onNodeWithText("🗑️ Hapus Data NFC").performClick()
        rule.waitForIdle()
        assertTrue(card.present(rule.activity))
        // Sector 2 is zeroed before the clear stops at sector 9.
        rule.waitUntil(10_000) { card.sectorData(2).all { it == 0.toByte() } }
        rule.waitForIdle()
        rule.onNodeWithText("Membersihkan sektor 2", substring = true).assertDoesNotExist()

        // With the default keys back on sector 9, the second clear runs to the end.
        card.setKeys(9, MifareClassic.KEY_DEFAULT, MifareClassic.KEY_DEFAULT)
        rule.onNodeWithText("🗑️ Hapus Data NFC").performClick()
        rule.waitForIdle()
        assertTrue(card.present(rule.activity))
        waitForText("Data NFC Anda telah dihapus")
        // After the full clear no payload can be read back from the tag.
        assertNull(readPanenPayloadFromTag(card.tag))
        assertTrue((2 until 16).all { card.sectorData(it).all { b -> b == 0.toByte() } })
        assertTrue(card.sectorData(1).any { it != 0.toByte() }) // the identity sector is kept
    }
}
