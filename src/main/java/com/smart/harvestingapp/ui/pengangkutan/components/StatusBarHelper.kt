package com.smart.harvestingapp.ui.pengangkutan.components

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

object StatusBarHelper {
    /** Sets the window's status bar colour (no-op outside an activity, e.g. in previews). */
    @Composable
    fun setStatusBarColor(color: Color) {
        val view = LocalView.current
        SideEffect {
            (view.context as? Activity)?.window?.statusBarColor = color.toArgb()
        }
    }
}
