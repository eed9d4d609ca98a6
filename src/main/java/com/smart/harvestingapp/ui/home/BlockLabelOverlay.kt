package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

private class BlockLabelOverlay(
    val blocks: List<MapShape>,
    val density: Float
) : Overlay() {

    /**
     * Text size is 12 scaled by display density, e.g. 24 px at density 2.
     */
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        textSize = density * 12f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = Color.argb(180, 255, 255, 255)
    }

    override fun draw(c: Canvas, mv: MapView, s: Boolean) {
        // Labels are painted only on the non-shadow pass, so once per frame.
        if (s) return

        // Only show labels at high zoom
        if (mv.zoomLevelDouble < 13.5) return

        for (block in blocks) {
            // Blocks with a null label get no label or background box.
            val label = block.label ?: continue
            val center = block.center
            val pt = mv.projection.toPixels(center, null)

            val textWidth = textPaint.measureText(label)
            val textHeight = textPaint.textSize

            // Box pads the text by 4 px per side: at density 2, a 60 px wide label gives a 68 x 32
            // box centred on the point.
            val rect = RectF(
                pt.x - textWidth / 2 - 4,
                pt.y - textHeight / 2 - 4,
                pt.x + textWidth / 2 + 4,
                pt.y + textHeight / 2 + 4
            )

            c.drawRoundRect(rect, 4f, 4f, backgroundPaint)
            // Baseline sits half the text size below the point so the glyphs fall roughly inside
            // the box.
            c.drawText(label, pt.x.toFloat(), pt.y.toFloat() + textHeight / 2, textPaint)
        }
    }
}
