/*
 * Defines one fixed light colour scheme and applies it to everything under HarvestingAppTheme.
 * There is no dark or dynamic variant, so the colours are the same whatever the system setting.
 */
package com.smart.harvestingapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The palette of res/values/colors.xml (logo_green, logo_orange, purple_*, teal_*).
private val LogoGreen = Color(0xFF2E7D32)
private val LogoOrange = Color(0xFFF57C00)
private val Teal700 = Color(0xFF018786)

/**
 * Content on primary, secondary and tertiary is white; background and surface are white with black
 * content.
 */
private val HarvestingColorScheme = lightColorScheme(
    primary = LogoGreen,
    onPrimary = Color.White,
    secondary = LogoOrange,
    onSecondary = Color.White,
    tertiary = Teal700,
    onTertiary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black
)

@Composable
fun HarvestingAppTheme(content: @Composable () -> Unit) {
    // Typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(colorScheme = HarvestingColorScheme, content = content)
}
