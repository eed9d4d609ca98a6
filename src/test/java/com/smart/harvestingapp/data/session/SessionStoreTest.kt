/*
 * Checks SessionStore round trips on a Robolectric context: saved login fields come back through
 * the flows and clear removes the token; an offline login matches only the last saved account and
 * password; and server settings keep their defaults until each is saved.
 */
package com.smart.harvestingapp.data.session

import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.network.UserDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val user = UserDto(
        id = 7L, username = "krp1", fullname = "Budi", fcba = "EST1", afdeling = "AFD01",
        gangcode = "G01", level = "KRP", position = "Kerani Panen", idkaryawan = "K001",
        status = "Y", fccompanycode = "C1"
    )

    @Test
    fun savedLoginIsReadBackThroughFlowsAndClearedOnLogout() = runBlocking {
        store.saveLoginFromUser("tok-1", user)
        assertEquals("tok-1", store.getTokenBlocking())
        assertEquals("KRP", store.levelFlow.first())
        assertEquals("AFD01", store.afdelingFlow.first())
        store.clear()
        assertNull(store.tokenFlow.first())
    }

    @Test
    fun offlineLoginTakesOnlyTheLastAccountWithItsPassword() = runBlocking {
        // The username is saved with surrounding spaces, yet "krp1" matches below, so the
        // comparison ignores that whitespace.
        store.saveLastLogin(token = "tok-2", username = " krp1 ", password = "rahasia", user = user)
        assertNull(store.tryOfflineLogin("krp1", "salah"))
        assertNull(store.tryOfflineLogin("krt1", "rahasia"))
        assertEquals("EST1", store.tryOfflineLogin("krp1", "rahasia")?.fcba)
        // After the successful offline login the token flow holds the token given to
        // saveLastLogin.
        assertEquals("tok-2", store.tokenFlow.first())
    }

    @Test
    fun serverSettingsDefaultToProdThenDevWithSavedChoicesKept() = runBlocking {
        // Defaults are PROD for server 1 and DEV for server 2, both inactive.
        assertEquals(ServerSettings("PROD", false, "DEV", false), store.getServerSettingsBlocking())
        store.saveServer1Type("DEV")
        store.saveServer2Active(true)
        // Saving one setting leaves the others as they were: only server 1's type and server 2's
        // active flag change.
        assertEquals(ServerSettings("DEV", false, "DEV", true), store.getServerSettingsBlocking())
    }
}
