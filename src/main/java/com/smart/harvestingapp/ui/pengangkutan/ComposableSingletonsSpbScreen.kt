/*
 * Supplies the fixed pieces of the SPB screen's UI as composable lambdas stored once in a single
 * object: icons, labels, placeholders, empty-state and warning cards, dialog buttons and an
 * animated loading box. None of them takes parameters or reads outside state other than the theme,
 * so screen code can pass the same instance into slots such as top-bar actions, text-field
 * placeholders, button content and lazy-list items on every recomposition. The receiver types
 * decide where each fits: RowScope for button-style content, ColumnScope for card bodies,
 * LazyItemScope for list items, and plain lambdas for the rest. Only the loading box has moving
 * parts, where five values from one infinite transition drive a Canvas drop-and-ripple drawing.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds each fixed composable lambda once as a value of this object, so callers pass an identical
 * lambda on every recomposition instead of a new one.
 */
internal object ComposableSingletonsSpbScreenKt {
    /**
     * The content description lets accessibility services announce this icon when it is used on
     * its own as an action.
     */
    internal val lambdaTerbitkanSpbIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Terbitkan SPB")
    }

    /**
     * The text is drawn in white, so it relies on the caller supplying a dark or coloured
     * background behind it.
     */
    internal val lambdaSpbTitleText: @Composable () -> Unit = {
        Text(
            "SPB (Surat Pengantar Buah)",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambdaMenuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "Menu", tint = Color.White)
    }

    internal val lambdaShareText: @Composable () -> Unit = {
        Text("Share")
    }

    /**
     * Meant to pair with lambdaShareText; a null description makes screen readers skip the icon
     * and leaves the label to name the action, as with the NFC and Print pairs.
     */
    internal val lambdaShareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null)
    }

    internal val lambdaNfcText: @Composable () -> Unit = {
        Text("NFC")
    }

    internal val lambdaNfcIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Nfc, contentDescription = null)
    }

    internal val lambdaPrintText: @Composable () -> Unit = {
        Text("Print")
    }

    internal val lambdaPrintIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Print, contentDescription = null)
    }

    /**
     * A placeholder only shows while the field it is passed to is empty, so this hint disappears
     * once the user types.
     */
    internal val lambdaSearchPlaceholder: @Composable () -> Unit = {
        Text("Cari SPB, Driver ....", fontSize = 14.sp)
    }

    internal val lambdaSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    internal val lambdaFilterIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FilterList, contentDescription = "Filter")
    }

    /**
     * The LazyItemScope receiver lets this be passed straight as an item's content in a lazy list;
     * what it draws depends entirely on EmptyStateCard.
     */
    internal val lambdaEmptyStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard()
    }

    /**
     * Adds 80.dp of blank height as a list item, so the list's last real item can scroll that far
     * above the bottom edge.
     */
    internal val lambdaSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    internal val lambdaCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Tutup", tint = Color.White)
    }

    internal val lambdaSemuaAfdelingText: @Composable () -> Unit = {
        Text("Semua Afdeling", fontSize = 13.sp)
    }

    /**
     * The RowScope receiver matches a button's content slot, so the text is laid out inside the
     * button's row.
     */
    internal val lambdaTerapkanButton: @Composable RowScope.() -> Unit = {
        Text("Terapkan", fontWeight = FontWeight.Bold)
    }

    internal val lambdaPreviousIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, contentDescription = "Previous")
    }

    internal val lambdaLocalShippingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LocalShipping, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    internal val lambdaArrowDownIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }

    internal val lambdaNomorSpbText: @Composable () -> Unit = {
        Text("Nomor SPB")
    }

    internal val lambdaContohSpbText: @Composable () -> Unit = {
        Text("Contoh: SPB-001/2024")
    }

    internal val lambdaReceiptIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Receipt, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    internal val lambdaEtdText: @Composable () -> Unit = {
        Text("ETD (Estimated Time of Departure)")
    }

    /**
     * The pattern is shown only as literal text; nothing in this object parses or formats dates
     * with it.
     */
    internal val lambdaDatePatternText: @Composable () -> Unit = {
        Text("yyyy-MM-dd HH:mm:ss")
    }

    internal val lambdaScheduleIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Schedule, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    /**
     * MaterialTheme is read when the lambda runs inside the caller's composition, so one shared
     * instance still follows whichever theme the caller is under.
     */
    internal val lambdaKosongkanHint: @Composable () -> Unit = {
        Text(
            "Kosongkan untuk menggunakan waktu sekarang",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
    }

    /**
     * The ColumnScope receiver fits a card or column content slot; the 12.dp padding sits inside
     * whatever container receives it.
     */
    internal val lambdaSelectDataCard: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(16.dp))
            Text("Silakan pilih data pengangkutan terlebih dahulu", fontSize = 12.sp)
        }
    }

    /**
     * Centred empty-data card with 32.dp padding on all sides and 12.dp between the icon and the
     * two texts.
     */
    internal val lambdaEmptyDataCard: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                Icons.Default.LocalShipping,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color(0xFFD1D5DB)
            )
            Text(
                "Belum Ada Data Pengangkutan",
                color = Color(0xFF6B7280),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // TextAlign.Center only affects wrapped lines; the column already centres the text
            // block itself.
            Text(
                "Data pengangkutan akan muncul setelah ada aktivitas muat",
                color = Color(0xFF9CA3AF),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * White bold text, so it also relies on a dark button background from the caller.
     */
    internal val lambdaPrintTutupBold: @Composable RowScope.() -> Unit = {
        Text("Tutup", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The inner Row groups icon and label with an 8.dp gap inside the button's own row.
     */
    internal val lambdaPrintRowButton: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Print,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
            Text("Print", fontWeight = FontWeight.Bold)
        }
    }

    internal val lambdaPrintRowButtonAlt: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Print,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
            Text("Print", fontWeight = FontWeight.Bold)
        }
    }

    internal val lambdaTutupButton: @Composable RowScope.() -> Unit = {
        Text("Tutup", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * A fixed 160.dp white rounded box; the 16.dp inset leaves 128.dp for the animation and its
     * caption.
     */
    internal val lambdaLoadingBox: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(160.dp)
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Remembered, so the transition keeps running across recompositions instead of
            // restarting; each place this lambda is composed gets its own. All five values use
            // 1200 ms with Restart, so they stay in step every cycle.
            val infiniteTransition = rememberInfiniteTransition(label = "water_drop")
            // Moves linearly from -50 to 60 raw pixels over 1200 ms, about 0.092 px per ms: about
            // 23.3 at 800 ms and 41.7 at 1000 ms, then it jumps back to -50.
            val dropY by infiniteTransition.animateFloat(
                initialValue = -50.0f,
                targetValue = 60.0f,
                animationSpec = infiniteRepeatable(
                    tween(durationMillis = 1200, easing = LinearEasing),
                    RepeatMode.Restart
                ),
                label = "drop_y"
            )
            // With no keyframe at 0 the value starts at initialValue 1.0 and holds until 800 ms.
            // It then fades linearly to 0 by 1000 ms and stays there until the restart, so the
            // drop has vanished once dropY passes about 41.7.
            val dropAlpha by infiniteTransition.animateFloat(
                initialValue = 1.0f,
                targetValue = 0.0f,
                animationSpec = infiniteRepeatable(
                    keyframes {
                        durationMillis = 1200
                        1.0f at 800
                        0.0f at 1000
                    },
                    RepeatMode.Restart
                ),
                label = "drop_alpha"
            )
            // Stretches the drop from 1.0 to 1.3 over the first 800 ms, then holds 1.3 until 1200
            // ms; at 1.3 the drop is 18 × 1.3 = 23.4.dp tall.
            val dropScaleY by infiniteTransition.animateFloat(
                initialValue = 1.0f,
                targetValue = 1.3f,
                animationSpec = infiniteRepeatable(
                    keyframes {
                        durationMillis = 1200
                        1.0f at 0
                        1.3f at 800
                    },
                    RepeatMode.Restart
                ),
                label = "drop_scale_y"
            )
            // Holds 0.2 until 800 ms, then grows to 1.8 by 1200 ms; with the 24.dp base radius the
            // ring grows from 4.8.dp to 43.2.dp.
            val rippleScale by infiniteTransition.animateFloat(
                initialValue = 0.2f,
                targetValue = 1.8f,
                animationSpec = infiniteRepeatable(
                    keyframes {
                        durationMillis = 1200
                        0.2f at 800
                        1.8f at 1200
                    },
                    RepeatMode.Restart
                ),
                label = "ripple_scale"
            )
            // The explicit 0.0 keyframe at 0 overrides initialValue 0.6, so the ring is invisible
            // for 800 ms, rises to 0.6 within 50 ms, then fades to 0 at 1200 ms. It therefore
            // appears just as dropAlpha starts fading.
            val rippleAlpha by infiniteTransition.animateFloat(
                initialValue = 0.6f,
                targetValue = 0.0f,
                animationSpec = infiniteRepeatable(
                    keyframes {
                        durationMillis = 1200
                        0.0f at 0
                        0.0f at 800
                        0.6f at 850
                        0.0f at 1200
                    },
                    RepeatMode.Restart
                ),
                label = "ripple_alpha"
            )
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The animated values are read inside the draw lambda, so each frame only redraws
                // the canvas rather than recomposing the column.
                Canvas(modifier = Modifier.size(80.dp).weight(1.0f)) {
                    val width = size.width
                    val height = size.height
                    val centerX = width / 2.0f
                    // The drop and ripple offsets below are raw pixels, not dp, so on denser
                    // screens they cover a smaller distance. The ripple centre sits 65 px below
                    // centre while the drop's bottom reaches at most 60 px below it, leaving the
                    // tip 5 px above the ring's centre.
                    val centerY = height / 2.0f

                    // Ripple ring where the drop lands
                    drawCircle(
                        color = Color(0xFFE65100),
                        radius = 24.dp.toPx() * rippleScale,
                        center = Offset(centerX, centerY + 65.0f),
                        alpha = rippleAlpha,
                        style = Stroke(width = 2.dp.toPx())
                    )

                    // The falling drop is only drawn until it reaches the surface
                    if (dropY < 60.0f) {
                        // The path is rebuilt from scratch on every frame from the current
                        // animated values.
                        val path = Path()
                        val dropWidth = 12.dp.toPx()
                        val dropHeight = 18.dp.toPx() * dropScaleY
                        // The bottom sits dropY px from the centre and the top sits dropHeight
                        // above it, so dropScaleY stretches the drop upward. At 0 ms the bottom is
                        // 50 px above centre and the height is 18.dp.
                        val top = dropY + centerY - dropHeight
                        val bottom = dropY + centerY
                        // The path starts at the pointed top. The first curve runs down the left
                        // side, with control points 12.dp to the left at 40% of the height above
                        // the bottom and at bottom level, and ends at the bottom centre, which
                        // rounds the base.
                        path.moveTo(centerX, top)
                        path.cubicTo(
                            centerX - dropWidth, dropY + centerY - dropHeight * 0.4f,
                            centerX - dropWidth, bottom,
                            centerX, bottom
                        )
                        // This curve mirrors the left one back up to the top point, keeping the
                        // shape symmetric about centerX.
                        path.cubicTo(
                            centerX + dropWidth, bottom,
                            centerX + dropWidth, dropY + centerY - 0.4f * dropHeight,
                            centerX, top
                        )
                        path.close()
                        // The fill colour is fixed, so the fade comes only from dropAlpha.
                        drawPath(path, Color(0xFFE65100), alpha = dropAlpha)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The caption sits below the canvas after the 8.dp spacer and does not animate.
                Text(
                    "Memuat SPB...",
                    color = Color(0xFFBF360C),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
