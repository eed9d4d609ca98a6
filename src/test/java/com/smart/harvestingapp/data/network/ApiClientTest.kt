/*
 * Calls the app's ApiService against the stub server and checks, from OkHttp's java.util.logging
 * output, what was sent and which host each request went to. logOf attaches a temporary handler to
 * the logger named after OkHttpClient, runs the call and removes the handler again. hostsOf picks
 * the host out of each request line. The service and the tests share one SessionStore, so the
 * token and server choices saved in it steer the following calls, and each test puts the store
 * back at its end.
 */
package com.smart.harvestingapp.data.network

import androidx.test.core.app.ApplicationProvider
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    /**
     * The service is built on this store; the tests change its token and server settings between
     * calls and expect the next request to follow them.
     */
    private val api = ApiClient.createApiService(store)

    // OkHttp's log lines while the call runs.
    private fun logOf(call: suspend () -> Unit): List<String> {
        // Messages are collected in the order the logger publishes them.
        val lines = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                lines += record.message
            }
            override fun flush() {}
            override fun close() {}
        }
        // java.util.logging returns one logger per name, so this is the logger that OkHttp's
        // client writes to.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        logger.addHandler(handler)
        // The handler is removed in finally, so a failing call leaves no handler attached to
        // collect lines for later tests.
        try { runBlocking { call() } } finally { logger.removeHandler(handler) }
        return lines
    }

    // The hosts each request went to, read from the request lines ("--> GET https://host:82/...").
    private fun hostsOf(call: suspend () -> Unit): List<String> =
        logOf(call).mapNotNull { Regex("^--> \\w+ https://([^:/]+)").find(it)?.groupValues?.get(1) }

    /**
     * The !! operators fail the test at once if the stub returns no token or user.
     */
    private suspend fun login(username: String, password: String) {
        val res = api.login(LoginRequest(username, password))
        store.saveLoginFromUser(res.token!!, res.user!!)
    }

    @Test
    fun tokenFromLoginIsSentAsBearerUntilLogout() = runBlocking {
        StubServer.ensureStarted()
        // Clearing first makes the token from this login the only one in the store.
        store.clear()
        // The password and the token it gets back stay out of the log.
        val log = logOf { login("krt01", "krt123") }
        assertTrue(log.any { it.startsWith("--> POST https://") && "api/login" in it })
        // The token is read after login, so no log line may contain the password or the token the
        // server just returned.
        assertTrue(log.none { "krt123" in it || store.getTokenBlocking()!! in it })
        val sections = api.getSipsSection(mapOf("fcba" to "EST1"))
        assertTrue(sections.isSuccessful)
        assertTrue(sections.body()!!.data!!.isNotEmpty())
        // After logout the stub no longer accepts the token, so the same request is expected to
        // fail.
        api.logout()
        // The server no longer knows the token: its 500 page is turned into the app's message.
        val after = api.getSipsSection(mapOf("fcba" to "EST1"))
        // The app's message is expected in the error body with HTTP code 500.
        assertEquals(500, after.code())
        assertTrue(after.errorBody()!!.string().contains("Token anda expired karena login di device lain"))
        // Cleared so the next test starts without this token.
        store.clear()
    }

    @Test
    fun serverSettingsChooseTheHostAndA500FailsOverToServer2() = runBlocking {
        StubServer.ensureStarted()
        login("ast01", "ast123")
        // With server 1 set to DEV and both active, a call is expected to make exactly one
        // request, to the DEV host.
        store.saveServer1Type("DEV"); store.saveServer1Active(true)
        store.saveServer2Type("PROD"); store.saveServer2Active(true)
        assertEquals(listOf("dev.harvest.example"), hostsOf { assertTrue(api.getSipsSection(emptyMap()).isSuccessful) })

        // With server 1 inactive, server 2 (PROD) answers alone.
        store.saveServer1Active(false)
        assertEquals(listOf("app.harvest.example"), hostsOf { api.getSipsSection(emptyMap()) })

        // Both off: PROD alone. A stale token gets a 500 from each server in turn.
        store.saveServer2Active(false)
        assertEquals(listOf("app.harvest.example"), hostsOf { api.getSipsSection(emptyMap()) })
        store.saveServer1Active(true); store.saveServer2Active(true)
        // saveLogin writes a token the stub does not know, so every authorized call gets a 500.
        store.saveLogin(token = "1|stale", username = "ast01", level = "AST", position = null, fullname = null,
            fcba = null, afdeling = null, gangcode = null, idkaryawan = null)
        var code = 0
        // The first 500 from the DEV host makes the client retry on the PROD host; code holds the
        // last response, which is still 500.
        assertEquals(listOf("dev.harvest.example", "app.harvest.example"), hostsOf { code = api.getSipsSection(emptyMap()).code() })
        assertEquals(500, code)

        // Login and the update check go without the token, so the stale one doesn't matter there.
        assertTrue(api.checkAppUpdate(AppUpdateCheckRequest("x", "android", "1.0.0")).isSuccessful)
        // The server settings go back to the values SessionStoreTest expects as defaults: PROD
        // then DEV, both inactive.
        store.saveServer1Type("PROD"); store.saveServer1Active(false)
        store.saveServer2Type("DEV"); store.saveServer2Active(false)
        store.clear()
    }
}
