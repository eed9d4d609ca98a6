/*
 * Lists the navigation destinations as a sealed set of singletons, each carrying its route string,
 * so a when over Screen can be exhaustive and routes stay in one place.
 */
package com.smart.harvestingapp.ui.navigation

/** Kunci navigasi. */
sealed class Screen(val route: String) {
    data object Login : Screen("login")
    /**
     * Route holds a {role} placeholder, and createRoute fills it, e.g. createRoute("KRT") gives
     * "register_substitute/KRT".
     */
    data object RegisterSubstitute : Screen("register_substitute/{role}") {
        fun createRoute(role: String) = "register_substitute/$role"
    }
    
    /**
     * routeForLevel picks one of these three by level string.
     */
    data object MainKrp : Screen("main_krp")
    data object MainKrt : Screen("main_krt")
    data object MainDefault : Screen("main_default")
    
    data object Spb : Screen("spb")
    data object Absensi : Screen("absensi")
    data object KehadiranLocal : Screen("kehadiran_local")
    data object Home : Screen("home")
    data object Panen : Screen("panen")
    data object PetaTph : Screen("peta_tph")
    data object NfcR : Screen("nfc_r")
    data object Tph : Screen("tph")
    data object Pengaturan : Screen("pengaturan")

    data object Muat : Screen("muat")
    data object DetailMuat : Screen("detail_muat")
    data object FormPengangkutan : Screen("form_pengangkutan")
    data object CekDoket : Screen("cek_doket")
}
