/*
 * Builds one lazily created Retrofit ApiService whose OkHttp client adds JSON and bearer-token
 * headers, sends calls for the two known API hosts to whichever servers the stored settings mark
 * active, retries once on the second server when the first fails, and rewrites some HTTP 500
 * responses. The first call to createApiService builds the client, and later calls only replace
 * activeSessionStore, which the interceptor reads on every request. The custom interceptor runs
 * before the logging one, so each attempted request is logged with the headers it added.
 */
package com.smart.harvestingapp.data.network

import android.util.Log
import com.smart.harvestingapp.data.session.ServerSettings
import com.smart.harvestingapp.data.session.SessionStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val BASE_URL = "https://app.harvest.example:82/"

    /**
     * Cached after the first build; later calls return it unchanged, whatever store they pass.
     */
    private var service: ApiService? = null
    private var client: OkHttpClient? = null

    /**
     * Read on every request, so a store passed on a later call takes effect without rebuilding the
     * client.
     */
    internal var activeSessionStore: SessionStore? = null

    fun createApiService(sessionStore: SessionStore? = null): ApiService {
        if (sessionStore != null) {
            activeSessionStore = sessionStore
        }
        if (service != null) return service!!

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            // Logs headers only, never bodies, with the bearer token hidden.
            redactHeader("Authorization")
        }

        client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // Prefers the current activeSessionStore over the store captured from the
                    // first call; with neither, no token is sent.
                    val store = activeSessionStore ?: sessionStore
                    var token = store?.getTokenBlocking()
                    if (token.isNullOrBlank()) {
                        // A blank current token falls back to the last stored one.
                        token = store?.getLastTokenBlocking()
                    }
                    val original = chain.request()
                    val path = original.url.encodedPath
                    // Login and update-check paths get no Authorization header even when a token
                    // exists.
                    val isLoginRequest = path.endsWith("/login") || path.contains("api/login") || path.contains("app-update/check")
                    // File and image paths get neither the Accept nor the Authorization header,
                    // and they skip server routing.
                    val isStatic = path.startsWith("/file/") || path.startsWith("/storage/") ||
                        path.endsWith(".jpg", ignoreCase = true) || path.endsWith(".jpeg", ignoreCase = true) ||
                        path.endsWith(".png", ignoreCase = true) || path.endsWith(".webp", ignoreCase = true)

                    val reqBuilder = original.newBuilder()

                    if (!isStatic) {
                        reqBuilder.addHeader("Accept", "application/json")
                    }

                    if (!token.isNullOrBlank() && !isLoginRequest && !isStatic) {
                        reqBuilder.addHeader("Authorization", "Bearer $token")
                    }

                    val reqWithHeaders = reqBuilder.build()
                    
                    // Only non-static requests aimed at one of the two known hosts are rerouted; a
                    // request to any other host is sent once as built.
                    val useDynamicRouting = !isStatic && (reqWithHeaders.url.host == "dev.harvest.example" || reqWithHeaders.url.host == "app.harvest.example")
                    
                    var response: Response? = null
                    var exception: Exception? = null
                    
                    if (useDynamicRouting) {
                        // Without stored settings, both servers count as active, PROD first and
                        // then DEV.
                        val settings = store?.getServerSettingsBlocking() ?: ServerSettings("PROD", true, "DEV", true)
                        val activeServers = mutableListOf<String>()
                        if (settings.server1Active) activeServers.add(if (settings.server1Type == "PROD") "app.harvest.example" else "dev.harvest.example")
                        if (settings.server2Active) activeServers.add(if (settings.server2Type == "PROD") "app.harvest.example" else "dev.harvest.example")
                        
                        val distinctServers = activeServers.distinct()
                        // Example: PROD active and DEV active gives [PROD host, DEV host]; both
                        // set to PROD collapses to one host, so there is no failover; none active
                        // falls back to the PROD host alone.
                        val serversToTry = if (distinctServers.isEmpty()) listOf("app.harvest.example") else distinctServers
                        
                        var shouldTryFailover = false
                        val hostTried1 = serversToTry.first()
                        
                        val newUrl1 = reqWithHeaders.url.newBuilder().host(hostTried1).build()
                        val req1 = reqWithHeaders.newBuilder().url(newUrl1).build()
                        
                        try {
                            response = chain.proceed(req1)
                        } catch (e: Exception) {
                            exception = e
                        }
                        
                        // Check for error codes indicating DB/TNS timeout or server unavailable
                        if (response == null || response.code in listOf(500, 502, 503, 504)) {
                            shouldTryFailover = true
                        }
                        
                        // On 500, keep the body readable and check it for TNS/timeout
                        if (response != null && response.code == 500) {
                            val contentType = response.body?.contentType()
                            // Reading the body consumes it, so the response is rebuilt from the
                            // string to keep it readable later and to let the check below search
                            // it.
                            val bodyString = response.body?.string() ?: ""
                            response = response.newBuilder().body(bodyString.toResponseBody(contentType)).build()
                            if (bodyString.contains("timeout", true) || bodyString.contains("ORA-12170", true) || bodyString.contains("TNS", true)) {
                                shouldTryFailover = true
                            }
                        }
                        
                        val hostTried2 = serversToTry.getOrNull(1)
                        // Failover happens at most once, and only when a distinct second host
                        // exists; otherwise the first result, error or exception is kept.
                        if (shouldTryFailover && hostTried2 != null && hostTried2 != hostTried1) {
                            val newUrl2 = reqWithHeaders.url.newBuilder().host(hostTried2).build()
                            val req2 = reqWithHeaders.newBuilder().url(newUrl2).build()
                            // The first response is closed before the retry so its connection is
                            // released.
                            response?.close()
                            try {
                                response = chain.proceed(req2)
                                // A successful retry clears the first attempt's exception.
                                exception = null
                            } catch (e: Exception) {
                                exception = e
                            }
                        }
                    } else {
                        try {
                            response = chain.proceed(reqWithHeaders)
                        } catch (e: Exception) {
                            exception = e
                        }
                    }
                    
                    if (response == null) {
                        // With no response at all, the last caught exception is rethrown, or an
                        // IOException if none was caught.
                        throw exception ?: IOException("Server unreachable")
                    }

                    // Handle 500 Server Error (e.g., route login not defined)
                    if (response.code == 500) {
                        val bodyString = response.body?.string() ?: ""
                        Log.e("ApiClient", "HTTP 500 Server Error Body: $bodyString")
                        
                        // Cek if body contains the specific error "Route [login] not defined."
                        if (bodyString.contains("Route [login] not defined.", ignoreCase = true)) {
                            // This 500 body is replaced by a JSON body shaped like ApiEnvelope,
                            // with success false and a fixed session-expired message that also
                            // becomes the HTTP status message; the status code stays 500.
                            val customMessage = "Token anda expired karena login di device lain, silakan lakukan login ulang"
                            val newBody = "{\"success\":false,\"message\":\"$customMessage\",\"error\":null}"
                            
                            response = response.newBuilder()
                                .message(customMessage)
                                .body(newBody.toResponseBody(response.body?.contentType()))
                                .build()
                        } else {
                            // Rebuild the response with the already-read body for other 500 errors
                            val newBody = bodyString.toResponseBody(response.body?.contentType())
                            // The body was consumed for logging, so it is rebuilt from the string
                            // for the caller.
                            response = response.newBuilder().body(newBody).build()
                        }
                    }
                    
                    return response
                }
            })
            .addInterceptor(logging)
            .build()

        // Every request starts at the PROD base URL; the interceptor may then swap only its host.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        service = retrofit.create(ApiService::class.java)
        return service!!
    }
}
