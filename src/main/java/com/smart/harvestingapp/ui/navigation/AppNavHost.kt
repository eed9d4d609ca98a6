/*
 * Chooses the app's screens and controls background sync based on the stored session token. It
 * collects the token and level flows from SessionStore. The sentinel "INITIAL" marks that the
 * token flow has not emitted yet: a blank surface is shown and worker scheduling is skipped. A
 * non-blank token schedules four sync schedulers and starts at the route for the user's level. A
 * null or blank token cancels those schedulers and forces Login with the back stack cleared. The
 * whole NavHost is wrapped in AppUpdateGate.
 */
package com.smart.harvestingapp.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.AttendanceSyncScheduler
import com.smart.harvestingapp.ui.login.LoginScreen
import com.smart.harvestingapp.ui.login.LoginViewModel
import com.smart.harvestingapp.ui.login.LoginViewModelFactory
import com.smart.harvestingapp.ui.login.RegisterSubstituteScreen
import com.smart.harvestingapp.ui.panen.PanenSyncScheduler
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanSyncScheduler
import com.smart.harvestingapp.ui.tph.TphSyncScheduler
import com.smart.harvestingapp.ui.update.AppUpdateGate

@Composable
fun AppNavHost(
    navController: NavHostController,
    loginVmFactory: LoginViewModelFactory,
    sessionStore: SessionStore
) {
    val context = LocalContext.current
    // Obtained through the supplied factory, so the login state is kept across recompositions.
    val loginVm: LoginViewModel = viewModel(factory = loginVmFactory)
    val ui by loginVm.ui.collectAsState()

    // Level is null until the flow emits, so startRoute below is recomputed once a real level
    // arrives.
    val level by sessionStore.levelFlow.collectAsState(initial = null)
    // The non-null sentinel keeps "not loaded yet" apart from a logged-out token, which is null or
    // blank.
    val tokenState by sessionStore.tokenFlow.collectAsState(initial = "INITIAL")

    // Schedule/cancel worker sesuai status token
    LaunchedEffect(tokenState) {
        // Without this check the sentinel, which is not blank, would schedule the workers before
        // the real token is known.
        if (tokenState == "INITIAL") return@LaunchedEffect
        if (tokenState.isNullOrBlank()) {
            // Keluar: matikan worker, tapi JANGAN wipe SQLite
            AttendanceSyncScheduler.cancelAll(context)
            PanenSyncScheduler.cancelAll(context)
            TphSyncScheduler.cancelAll(context)
            PengangkutanSyncScheduler.cancelAll(context)
            if (navController.currentDestination?.route != Screen.Login.route) {
                navController.navigate(Screen.Login.route) {
                    // popUpTo(0) inclusive empties the entire back stack, so Back cannot return to
                    // a main screen after logout.
                    popUpTo(0) { inclusive = true }
                }
            }
        } else {
            // Masuk: pastikan schedule
            AttendanceSyncScheduler.ensurePeriodic(context)
            // These calls run again whenever the token changes to a different non-blank value.
            AttendanceSyncScheduler.enqueueOneTime(context)
            PanenSyncScheduler.ensurePeriodic(context)
            PanenSyncScheduler.enqueueOneTime(context)
            TphSyncScheduler.ensurePeriodic(context)
            TphSyncScheduler.enqueueOneTime(context)
            PengangkutanSyncScheduler.ensurePeriodic(context)
            PengangkutanSyncScheduler.enqueueOneTime(context)
        }
    }

    // Gate update di luar NavHost
    AppUpdateGate(
        sessionStore = sessionStore
    ) {
        when (tokenState) {
            "INITIAL" -> {
                // Muat awal
                Surface(modifier = Modifier.fillMaxSize()) { /* splash minimal */ }
            }
            else -> {
                // Keyed on both values, for example token "abc" with level null at first, then
                // recomputed when the level emits.
                val startRoute = remember(tokenState, level) {
                    if (!tokenState.isNullOrBlank())
                        routeForLevel(level)
                    else
                        Screen.Login.route
                }

                NavHost(
                    navController = navController,
                    startDestination = startRoute
                ) {
                    composable(Screen.Login.route) {
                        LoginScreen(
                            state = ui,
                            sessionStore = sessionStore,
                            onSubmit = { u, p ->
                                loginVm.signIn(u, p) { user ->
                                    navController.navigate(routeForLevel(user.level)) {
                                        // Removing Login from the stack means Back from the main
                                        // tabs leaves the app instead of reopening the login form.
                                        popUpTo(Screen.Login.route) { inclusive = true }
                                    }
                                }
                            },
                            onGoRegister = { role ->
                                navController.navigate(Screen.RegisterSubstitute.createRoute(role))
                            }
                        )
                    }
                    composable(Screen.RegisterSubstitute.route) { entry ->
                        val role = entry.arguments?.getString("role").orEmpty()
                        RegisterSubstituteScreen(
                            role = role,
                            sessionStore = sessionStore,
                            onRegistered = { navController.popBackStack() }
                        )
                    }
                    // This lambda only navigates; it does not write to SessionStore or cancel
                    // workers itself.
                    val onLogout: () -> Unit = {
                        if (navController.currentDestination?.route != Screen.Login.route) {
                            navController.navigate(Screen.Login.route) {
                                popUpTo(0) { inclusive = true }
                                // launchSingleTop prevents a second Login entry if logout is
                                // triggered twice.
                                launchSingleTop = true
                            }
                        }
                    }
                    // Every main tab route gets the same logout callback.
                    composable(Screen.MainKrp.route) { MainTabsKrp(sessionStore, onLogout) }
                    composable(Screen.MainKrt.route) { MainTabsKrt(sessionStore, onLogout) }
                    composable(Screen.MainDefault.route) { MainTabsDefault(sessionStore, onLogout) }
                }
            }
        }
    }
}
