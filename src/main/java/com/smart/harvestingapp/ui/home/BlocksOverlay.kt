package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Paint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Two passes: blocks outside the scope get gray outlines first, then in-scope blocks are filled
 * green on top of them.
 */
private class BlocksOverlay(
    val blocks: List<MapShape>,
    val scope: MapScope
) : Overlay() {

    private val scopeFillPaint = Paint().apply {
        // Alpha 0x66 is 102 of 255, about 40% opacity.
        color = 0x6622C55E.toInt()  // Soft green, semi-transparent
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val scopeStrokePaint = Paint().apply {
        color = 0xFF15803D.toInt()  // Green border
        strokeWidth = 4f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val defaultStrokePaint = Paint().apply {
        color = 0x8094A3B8.toInt()  // Light gray, semi-transparent
        strokeWidth = 2f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    /**
     * Path and point are reused for every block and frame instead of allocated per draw.
     */
    private val path = android.graphics.Path()
    private val screenPt = android.graphics.Point()

    override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
        if (shadow) return

        // Viewport is read once per frame and shared by both passes.
        val vp = mv.boundingBox

        if (blocks.isEmpty()) return

        // Draw background blocks first (non-scoped)
        for (block in blocks) {
            // Null fcba or section becomes an empty string before normalizing and matching.
            if (matchesScope(scope.pairs, normalizeFcba(block.fcba.orEmpty()), normalizeSection(block.section.orEmpty()))) continue

            // Fewer than three points cannot form a closed polygon.
            if (block.points.size < 3) continue

            // Quick viewport check
            val bbox = block.boundingBox
            // A block with no bounding box is never culled and always projected.
            if (bbox != null && !isBoundingBoxVisible(vp, bbox)) {
                continue
            }

            path.reset()

            mv.projection.toPixels(block.points[0], screenPt)
            path.moveTo(screenPt.x.toFloat(), screenPt.y.toFloat())

            for (i in 1 until block.points.size) {
                mv.projection.toPixels(block.points[i], screenPt)
                path.lineTo(screenPt.x.toFloat(), screenPt.y.toFloat())
            }

            // Closing joins the last point back to the first.
            path.close()
            c.drawPath(path, defaultStrokePaint)
        }

        // Draw scoped blocks on top
        for (block in blocks) {
            // Exact negation of the first pass test, so each block is drawn in only one pass.
            if (!matchesScope(scope.pairs, normalizeFcba(block.fcba.orEmpty()), normalizeSection(block.section.orEmpty()))) continue

            if (block.points.size < 3) continue

            val bbox = block.boundingBox
            if (bbox != null && !isBoundingBoxVisible(vp, bbox)) {
                continue
            }

            path.reset()

            mv.projection.toPixels(block.points[0], screenPt)
            path.moveTo(screenPt.x.toFloat(), screenPt.y.toFloat())

            for (i in 1 until block.points.size) {
                mv.projection.toPixels(block.points[i], screenPt)
                path.lineTo(screenPt.x.toFloat(), screenPt.y.toFloat())
            }

            path.close()

            // Fill + stroke, same color family
            c.drawPath(path, scopeFillPaint)
            // Stroke goes after the fill so the border is not painted over.
            c.drawPath(path, scopeStrokePaint)
        }
    }
}
