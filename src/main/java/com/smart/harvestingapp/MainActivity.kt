/*
 * Starts the app: shows the splash screen, asks for any camera and location permissions not yet
 * granted, then builds the session store, network service, auth repository and login view-model
 * factory and hands them to the Compose navigation host. The same SessionStore instance goes to
 * ApiClient and to AppNavHost, so both read one session.
 */
package com.smart.harvestingapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.compose.rememberNavController
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.repository.AuthRepository
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.login.LoginViewModelFactory
import com.smart.harvestingapp.ui.navigation.AppNavHost
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; the callback ignores the grant result, so denied permissions are not
     * handled here.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen API requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        val perms = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Only permissions not yet granted are requested; when all three are already granted, no
        // dialog appears.
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            permissionsLauncher.launch(missing.toTypedArray())
        }

        enableEdgeToEdge()

        // Session & ApiService
        val sessionStore = SessionStore(applicationContext)
        val apiService = ApiClient.createApiService(sessionStore)
        // Provide applicationContext to repository
        val repository = AuthRepository(apiService, sessionStore, applicationContext)
        val loginVmFactory = LoginViewModelFactory(repository)

        setContent {
            HarvestingAppTheme {
                Surface {
                    val nav = rememberNavController()
                    AppNavHost(nav, loginVmFactory, sessionStore)
                }
            }
        }
    }
}
