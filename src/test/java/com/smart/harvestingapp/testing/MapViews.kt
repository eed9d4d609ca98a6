package com.smart.harvestingapp.testing

import android.view.View
import android.view.ViewGroup
import org.osmdroid.views.MapView

/** The first osmdroid MapView under v (a screen's AndroidView), or null. */
fun findMap(v: View): MapView? =
    v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }
