/*
 * Draws each labelled block's name at the block's centre, over a translucent white rounded box,
 * but only when the map zoom is 13.5 or higher. For every block with a non-null label, draw
 * converts the centre to screen pixels through the map projection. It sizes the box from the
 * measured text width and the text size, then paints the box first so the text sits on top.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

private class BlockLabelOverlayLocal(
    val blocks: List<MapShape>,
    val density: Float
) : Overlay() {

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        // The 10-unit size is scaled by screen density, so a density of 2.5 gives 25 px text.
        textSize = density * 10f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = Color.argb(160, 255, 255, 255)
    }

    override fun draw(c: Canvas, mv: MapView, s: Boolean) {
        // Returns on the shadow pass so each label is drawn only once per frame.
        if (s) return

        // Hanya tampilkan label di zoom tinggi
        if (mv.zoomLevelDouble < 13.5) return

        for (block in blocks) {
            val label = block.label ?: continue
            val center = block.center
            val pt = mv.projection.toPixels(center, null)

            val textWidth = textPaint.measureText(label)
            val textHeight = textPaint.textSize

            // Pads the box 4 px beyond the text on each side, so text 40 px wide gets a box 48 px
            // wide.
            val rect = RectF(
                pt.x - textWidth / 2 - 4,
                pt.y - textHeight / 2 - 4,
                pt.x + textWidth / 2 + 4,
                pt.y + textHeight / 2 + 4
            )

            c.drawRoundRect(rect, 4f, 4f, backgroundPaint)
            // drawText puts the baseline at y, so adding half the text size lowers the text to sit
            // roughly centred in the box.
            c.drawText(label, pt.x.toFloat(), pt.y.toFloat() + textHeight / 2, textPaint)
        }
    }
}
