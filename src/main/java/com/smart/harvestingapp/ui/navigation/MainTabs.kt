/*
 * Builds the signed-in shell: a bottom tab bar over a navigation host that holds every screen
 * route shown here. The three public entry composables each pick a list of tabs, fixed for
 * MainTabsKrp and driven by the session level for the other two. They pass that list to
 * MainTabsScaffoldContent, together with session fields collected from SessionStore flows and an
 * API service created once per composition. That scaffold owns the nav controller and shows the
 * bar only on tab routes. Muat, FormPengangkutan and DetailMuat share one
 * FormPengangkutanViewModel scoped to the Muat back stack entry, so Muat must already be on the
 * stack when the form routes open.
 */
package com.smart.harvestingapp.ui.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.AbsensiScreen
import com.smart.harvestingapp.ui.absensi.KehadiranLocalListScreen
import com.smart.harvestingapp.ui.home.CekDoketScreen
import com.smart.harvestingapp.ui.home.HomeScreen
import com.smart.harvestingapp.ui.home.PengaturanScreen
import com.smart.harvestingapp.ui.home.PetaTphScreen
import com.smart.harvestingapp.ui.panen.NfcRScreen
import com.smart.harvestingapp.ui.panen.PanenScreen
import com.smart.harvestingapp.ui.pengangkutan.DetailMuatScreen
import com.smart.harvestingapp.ui.pengangkutan.FormPengangkutanScreen
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanScreen
import com.smart.harvestingapp.ui.pengangkutan.SpbScreen
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import com.smart.harvestingapp.ui.tph.TphMaintenanceScreen
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun MainTabsKrp(sessionStore: SessionStore, onLogout: () -> Unit) {
    // This tab list does not depend on the session level, so every user of this shell sees the
    // same four tabs.
    val items = listOf(
        TabItem(Screen.Home, "Home", Icons.Filled.Home),
        TabItem(Screen.Absensi, "Absensi", Icons.Filled.CheckCircle),
        TabItem(Screen.Tph, "TPH", Icons.Filled.LocationOn),
        TabItem(Screen.Panen, "Hasil Panen", Icons.AutoMirrored.Filled.ReceiptLong)
    )
    MainTabsScaffold(sessionStore = sessionStore, onLogout = onLogout, items = items)
}

@Composable
fun MainTabsKrt(sessionStore: SessionStore, onLogout: () -> Unit) {
    // Starts as null until the flow emits. A null level fails the MDP check below, so Muat and SPB
    // appear first and are replaced by NFC-R if the stored level turns out to be MDP.
    val level by sessionStore.levelFlow.collectAsState(initial = null)
    // Keyed on the level string, so the list is rebuilt only when the collected level changes, not
    // on every recomposition.
    val items = remember(level) {
        buildList {
            add(TabItem(Screen.Home, "Home", Icons.Filled.Home))
            add(TabItem(Screen.Absensi, "Absensi", Icons.Filled.CheckCircle))
            add(TabItem(Screen.CekDoket, "Cek Doket", Icons.Default.Explore))
            // The level is trimmed and uppercased before comparing, so a stored " mdp " also
            // counts as MDP.
            if (level?.trim()?.uppercase() == "MDP") {
                add(TabItem(Screen.NfcR, "NFC-R", Icons.Default.Nfc))
            }
            
            // This is the exact negation of the check above, so the list has either NFC-R (four
            // tabs) or Muat plus SPB (five tabs), never both.
            if (level?.trim()?.uppercase() != "MDP") {
                add(TabItem(Screen.Muat, "Muat", Icons.Filled.LocalShipping))
                add(TabItem(Screen.Spb, "SPB", Icons.AutoMirrored.Filled.Assignment))
            }
        }
    }
    MainTabsScaffold(sessionStore = sessionStore, onLogout = onLogout, items = items)
}

@Composable
fun MainTabsDefault(sessionStore: SessionStore, onLogout: () -> Unit) {
    // Each field is null until its flow first emits, and the content below must handle that first
    // frame.
    val fullname by sessionStore.fullnameFlow.collectAsState(initial = null)
    val level by sessionStore.levelFlow.collectAsState(initial = null)
    val fcba by sessionStore.fcbaFlow.collectAsState(initial = null)
    val afdeling by sessionStore.afdelingFlow.collectAsState(initial = null)
    val gangcode by sessionStore.gangcodeFlow.collectAsState(initial = null)

    // Remembered with no key, so one service is created when this composable enters composition
    // and is reused. A different sessionStore passed later does not rebuild it.
    val api = remember {
        ApiClient.createApiService(sessionStore)
    }
    MainTabsDefaultContent(fullname, level, fcba, afdeling, gangcode, onLogout, api, sessionStore)
}

/**
 * Takes plain values instead of flows, so the preview at the end can call it without a live
 * session.
 */
@Composable
fun MainTabsDefaultContent(
    fullname: String?,
    level: String?,
    fcba: String?,
    afdeling: String?,
    gangcode: String?,
    onLogout: () -> Unit,
    api: ApiService?,
    sessionStore: SessionStore?
) {
    // Locale.ROOT keeps uppercasing independent of the device language. Unlike MainTabsKrt, the
    // level is not trimmed, so " AST" matches none of the lists.
    val levelUpper = level?.uppercase(Locale.ROOT)
    // A null level is in none of the lists, so only Home is shown. For example, "MD1" passes all
    // three checks and gets Home, TPH, Cek Doket and NFC-R. "KRP" gets Home and TPH, and "MGR"
    // gets Home, Cek Doket and NFC-R.
    val isSupervisor = levelUpper in listOf("AST", "MGR", "KSI", "MD1", "ADM")
    val hasTphAccess = levelUpper in listOf("AST", "MD1", "ADM", "KRP", "MDP")
    val hasNfcRAccess = levelUpper in listOf("AST", "MGR", "MD1")

    // Keyed on the three flags rather than the level, so two levels with the same access produce
    // the same remembered list.
    val items = remember(isSupervisor, hasTphAccess, hasNfcRAccess) {
        buildList {
            add(TabItem(Screen.Home, "Home", Icons.Filled.Home))
            if (hasTphAccess) {
                add(TabItem(Screen.Tph, "TPH", Icons.Filled.LocationOn))
            }
            if (isSupervisor) {
                add(TabItem(Screen.CekDoket, "Cek Doket", Icons.Default.Explore))
            }
            if (hasNfcRAccess) {
                add(TabItem(Screen.NfcR, "NFC-R", Icons.Default.Nfc))
            }
        }
    }
    MainTabsScaffoldContent(items, fullname, level, fcba, afdeling, gangcode, onLogout, api, sessionStore)
}

/**
 * Shared by MainTabsKrp and MainTabsKrt. It does the same flow collection and service creation as
 * MainTabsDefault, but for a caller-supplied tab list.
 */
@Composable
private fun MainTabsScaffold(sessionStore: SessionStore, onLogout: () -> Unit, items: List<TabItem>) {
    val api = remember { ApiClient.createApiService(sessionStore) }
    val fullname by sessionStore.fullnameFlow.collectAsState(initial = null)
    val level by sessionStore.levelFlow.collectAsState(initial = null)
    val fcba by sessionStore.fcbaFlow.collectAsState(initial = null)
    val afdeling by sessionStore.afdelingFlow.collectAsState(initial = null)
    val gangcode by sessionStore.gangcodeFlow.collectAsState(initial = null)
    MainTabsScaffoldContent(items, fullname, level, fcba, afdeling, gangcode, onLogout, api, sessionStore)
}

@Composable
private fun MainTabsScaffoldContent(
    items: List<TabItem>,
    fullname: String?,
    level: String?,
    fcba: String?,
    afdeling: String?,
    gangcode: String?,
    onLogout: () -> Unit,
    api: ApiService?,
    sessionStore: SessionStore?
) {
    // Held for as long as this content stays composed; every route below navigates through this
    // one controller.
    val tabNavController = rememberNavController()
    // State read, so the bar and its selection recompose on each navigation.
    val navBackStackEntry by tabNavController.currentBackStackEntryAsState()
    // Without its query part, so "spb?noPengangkutan={noPengangkutan}" is the SPB tab.
    val currentRoute = navBackStackEntry?.destination?.route?.substringBefore('?')

    // The bottom bar is shown only on the tab routes (or before any route is known)
    val showBottomBar = currentRoute?.let { route ->
        items.any { it.screen.route == route }
    } ?: true

    // Zero content insets stop the Scaffold from adding system bar padding, so innerPadding only
    // reserves room for the bottom bar when it is shown.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar {
                    // Tabs appear in list order. An item is highlighted only when the current
                    // route without its query part equals its route.
                    items.forEach { item ->
                        NavigationBarItem(
                            selected = currentRoute == item.screen.route,
                            onClick = {
                                tabNavController.navigate(item.screen.route) {
                                    // Pops back to the start destination (Home) and saves the
                                    // popped stack. For example, Home, Muat, FormPengangkutan
                                    // followed by a tap on another tab leaves Home plus that tab,
                                    // and the Muat stack is kept for later.
                                    popUpTo(tabNavController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    // Tapping the tab that is already on top does not push a
                                    // second copy.
                                    launchSingleTop = true
                                    // Brings back the stack saved for that tab. Returning to Muat
                                    // in the example above restores FormPengangkutan on top of it.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) }
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        NavHost(
            navController = tabNavController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            composable(Screen.Home.route) {
                // Settings, Kehadiran and Cek Doket are pushed on top of Home. Panen, Muat and SPB
                // use the same tab-switch options as the bottom bar, so they reuse saved tab
                // stacks. The force-unwraps mean a null api or sessionStore throws as soon as Home
                // is composed.
                HomeScreen(
                    fullname = fullname, level = level, fcba = fcba, afdeling = afdeling, gangcode = gangcode,
                    api = api!!, sessionStore = sessionStore!!,
                    onOpenSettings = { tabNavController.navigate(Screen.Pengaturan.route) },
                    onKehadiranClick = { tabNavController.navigate(Screen.KehadiranLocal.route) },
                    onPanenClick = {
                        tabNavController.navigate(Screen.Panen.route) {
                            popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onMuatClick = {
                        tabNavController.navigate(Screen.Muat.route) {
                            popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onSpbClick = {
                        tabNavController.navigate(Screen.Spb.route) {
                            popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onCekDoketClick = { tabNavController.navigate(Screen.CekDoket.route) }
                )
            }
            composable(Screen.Absensi.route) {
                AbsensiScreen(sessionStore = sessionStore!!, api = api!!)
            }
            composable(Screen.Panen.route) {
                // Back pops the controller's stack. The map screen is pushed above Panen, so its
                // own back returns here.
                PanenScreen(
                    sessionStore = sessionStore!!, api = api!!,
                    onBack = { tabNavController.popBackStack() },
                    onOpenPetaTph = { tabNavController.navigate(Screen.PetaTph.route) }
                )
            }
            composable(Screen.PetaTph.route) {
                PetaTphScreen(sessionStore = sessionStore!!, onBack = { tabNavController.popBackStack() })
            }

            composable(Screen.CekDoket.route) {
                CekDoketScreen(sessionStore = sessionStore!!, api = api!!, onBack = { tabNavController.popBackStack() })
            }

            composable(Screen.Tph.route) {
                TphMaintenanceScreen(sessionStore = sessionStore!!, api = api!!, onBack = { tabNavController.popBackStack() })
            }
            // NFC-R is the only route that gets neither session nor API service.
            composable(Screen.NfcR.route) { NfcRScreen() }
            // The view model is scoped to the Muat entry, so the form data lives as long as Muat
            // stays on the stack, including while the form screens sit above it.
            composable(Screen.Muat.route) { backStackEntry ->
                val formPengangkutanViewModel: FormPengangkutanViewModel = viewModel(backStackEntry)
                val context = LocalContext.current
                val scope = rememberCoroutineScope()
                // Starting new clears the shared form before opening it, so fields from a previous
                // shipment do not carry over.
                PengangkutanScreen(
                    sessionStore = sessionStore!!, api = api!!,
                    onBack = { tabNavController.popBackStack() },
                    onAddNew = { formPengangkutanViewModel.resetForm(); tabNavController.navigate(Screen.FormPengangkutan.route) },
                    onContinueDraft = { draftId ->
                        scope.launch {
                            // Navigation waits until loadDraft returns. The scope belongs to the
                            // Muat destination's composition, so if that leaves composition first,
                            // the coroutine is cancelled and the form is not opened.
                            formPengangkutanViewModel.loadDraft(context, draftId)
                            tabNavController.navigate(Screen.FormPengangkutan.route)
                        }
                    }
                )
            }
            // getBackStackEntry throws if Muat is not on the stack, so this route must be reached
            // from Muat. Remembering per entry avoids a lookup on every recomposition.
            composable(Screen.FormPengangkutan.route) { backStackEntry ->
                val parentEntry = remember(backStackEntry) { tabNavController.getBackStackEntry(Screen.Muat.route) }
                val vm: FormPengangkutanViewModel = viewModel(parentEntry)
                FormPengangkutanScreen(
                    onBack = { tabNavController.popBackStack() },
                    onNextToDetailMuat = { tabNavController.navigate(Screen.DetailMuat.route) },
                    viewModel = vm
                )
            }
            // Resolves the same Muat-scoped view model as the form, so the detail screen sees what
            // was entered there.
            composable(Screen.DetailMuat.route) { backStackEntry ->
                val parentEntry = remember(backStackEntry) { tabNavController.getBackStackEntry(Screen.Muat.route) }
                val vm: FormPengangkutanViewModel = viewModel(parentEntry)
                DetailMuatScreen(
                    onBack = { tabNavController.popBackStack() },
                    onNavigateToSpb = { noPengangkutan, transportType ->
                        tabNavController.popBackStack(Screen.Muat.route, inclusive = false)
                        if (transportType != "1") {
                            // The shipment number goes in as the optional query argument. For
                            // transport type "1", the user stays on Muat after the form screens
                            // are popped.
                            tabNavController.navigate("spb?noPengangkutan=$noPengangkutan")
                        }
                    },
                    viewModel = vm
                )
            }
            // This is the route the SPB tab resolves to. Because the argument is nullable with a
            // null default, navigating without the query part gives SpbScreen a null
            // noPengangkutan.
            composable(
                route = "spb?noPengangkutan={noPengangkutan}",
                arguments = listOf(navArgument("noPengangkutan") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })
            ) { backStackEntry ->
                val noPengangkutan = backStackEntry.arguments?.getString("noPengangkutan")
                SpbScreen(sessionStore = sessionStore!!, api = api!!, noPengangkutan = noPengangkutan)
            }
            // Reached only from Home's Kehadiran action, and pops back to Home.
            composable(Screen.KehadiranLocal.route) {
                KehadiranLocalListScreen(sessionStore = sessionStore!!, api = api!!, onBack = { tabNavController.popBackStack() })
            }
            // Logout is passed through unchanged, so leaving the shell is left to the caller of
            // the entry composable.
            composable(Screen.Pengaturan.route) {
                PengaturanScreen(sessionStore = sessionStore!!, api = api!!, onBack = { tabNavController.popBackStack() }, onLogout = onLogout)
            }
        }
    }
}

/**
 * Level "KHT" is in none of the access lists, so the preview renders only the Home tab. The API
 * service here is built without a session store.
 */
@Preview(showBackground = true)
@Composable
fun MainTabsDefaultPreview() {
    HarvestingAppTheme {
            MainTabsDefaultContent(
        fullname = "Demo User",
        level = "KHT",
        fcba = "KHT",
        afdeling = "A",
        gangcode = "GC001",
        onLogout = { },
        api = ApiClient.createApiService(),
        sessionStore = SessionStore(LocalContext.current)
            )
        }
    }
