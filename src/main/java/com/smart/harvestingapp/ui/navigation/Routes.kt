package com.smart.harvestingapp.ui.navigation

/** Peta jabatan → layar utama. MDP memakai layar KRT. */
fun routeForLevel(level: String?): String = when (level) {
    "KRP" -> Screen.MainKrp.route
    "KRT", "MDP" -> Screen.MainKrt.route
    else -> Screen.MainDefault.route
}
