/*
 * Holds the fixed parts of the load-detail screen as ready-made composable lambdas: dialog titles
 * and button labels, icons, top-bar actions, an NFC hint list item, a bottom spacer item, pool
 * search pieces, and an animated card with the label "Memuat Detail SPB...". Each lambda is a
 * property of one object, so the same instance can be passed as slot content again and again
 * instead of a new lambda being built. Some lambdas are built from others: topBarActions uses
 * menuIcon and shareIcon, and nfcHintItem wraps nfcHintContent. The card's canvas is drawn from
 * five floats that one infinite transition drives in step.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.PengangkutanDto

/**
 * Composable lambdas that capture no state, each held as one shared instance so it is not rebuilt
 * on every recomposition.
 */
object ComposableSingletonsDetailMuatScreenKt {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this and the other
     * RowScope labels below can be passed straight in as button content.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    /**
     * This title and the text below are plain () -> Unit slots, the type that dialog title and
     * text parameters take.
     */
    internal val duplicateDocumentTitle: @Composable () -> Unit = {
        Text("Dokumen Sudah Ada", fontWeight = FontWeight.Bold)
    }
    internal val duplicateDocumentText: @Composable () -> Unit = {
        Text("Nomor dokumen ini sudah terdaftar dalam draft pengangkutan.")
    }
    /**
     * The red 20dp icon carries "Delete" as its content description, which screen readers
     * announce.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(20.dp), tint = Color.Red)
    }
    /**
     * This label and the red "HAPUS" below form the cancel and confirm pair for deleting a draft.
     */
    internal val draftDeleteBatalText: @Composable RowScope.() -> Unit = {
        Text("BATAL")
    }
    internal val draftDeleteHapusText: @Composable RowScope.() -> Unit = {
        Text("HAPUS", color = Color.Red)
    }
    internal val localDuplicateBatalText: @Composable RowScope.() -> Unit = {
        Text("BATAL")
    }
    /**
     * This holds the same text as localDeleteTitle but is its own instance, so either can change
     * without affecting the other.
     */
    internal val draftDeleteTitle: @Composable () -> Unit = {
        Text("Konfirmasi Hapus")
    }
    internal val localDeleteHapusText: @Composable RowScope.() -> Unit = {
        Text("HAPUS", color = Color.Red)
    }
    internal val localDeleteBatalText: @Composable RowScope.() -> Unit = {
        Text("BATAL")
    }
    internal val localDeleteTitle: @Composable () -> Unit = {
        Text("Konfirmasi Hapus")
    }
    internal val localDeleteText: @Composable () -> Unit = {
        Text("Apakah Anda yakin ingin menghapus data local ini?")
    }
    /**
     * The Submit label is bold and the Batal label is semi-bold, so the confirm action carries
     * more visual weight than cancel.
     */
    internal val preSubmitBatalText: @Composable RowScope.() -> Unit = {
        Text("Batal", fontWeight = FontWeight.SemiBold)
    }
    internal val preSubmitSubmitText: @Composable RowScope.() -> Unit = {
        Text("Submit", fontWeight = FontWeight.Bold)
    }
    internal val batalText: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }
    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Menu")
    }
    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Share")
    }
    /**
     * Both action buttons take the shared menuIcon and shareIcon instances as their content rather
     * than building new icon lambdas.
     */
    internal val topBarActions: @Composable RowScope.() -> Unit = {
        IconButton(onClick = {}, content = menuIcon)
        IconButton(onClick = {}, content = shareIcon)
    }
    /**
     * The content description is null, so screen readers skip this icon; the pool and NFC icons
     * work the same way.
     */
    internal val scanIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
    }
    internal val poolIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Storage, contentDescription = null)
    }
    /**
     * An icon and a two-line column sit in a row with 12dp padding and an 8dp gap between them,
     * centred vertically.
     */
    internal val nfcHintContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the title use the same tint, and the smaller body line uses a different
            // one.
            Icon(Icons.Default.Nfc, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF004D40))
            Column {
                Text("NFC Auto-Read Aktif", color = Color(0xFF004D40), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Dekatkan kartu NFC langsung ke belakang perangkat untuk memproses data muat.",
                    color = Color(0xFF00796B),
                    fontSize = 11.sp
                )
            }
        }
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item; it places the
     * hint inside a full-width surface with 12dp rounded corners and a 1dp border.
     */
    internal val nfcHintItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFE0F2F1),
            border = BorderStroke(1.dp, Color(0xFF80CBC4)),
            content = nfcHintContent
        )
    }
    /**
     * It matches deleteScannedIcon except for the content description, "Batal" here and "Hapus"
     * there, so screen readers tell the two actions apart.
     */
    internal val clearScannedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Batal", modifier = Modifier.size(16.dp), tint = Color.Red)
    }
    internal val deleteScannedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Hapus", modifier = Modifier.size(16.dp), tint = Color.Red)
    }
    /**
     * Adds 72dp of empty space after the last list item.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(72.dp))
    }
    /**
     * Calls DetailMuatContent with empty harvest and pengangkutan lists and no-op callbacks. The
     * arguments are positional, so they must follow DetailMuatContent's parameter order.
     */
    internal val detailMuatContentSample: @Composable () -> Unit = {
        DetailMuatContent({}, emptyList<HarvestData>(), emptyList<PengangkutanDto>(), {}, {}, {}, {}, {}, {})
    }
    internal val poolListCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }
    internal val poolSearchPlaceholder: @Composable () -> Unit = {
        Text("Cari No. Pengangkutan...")
    }
    internal val poolSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }
    /**
     * A centred grey italic message inside 24dp of padding, in a form that can be passed as a list
     * item.
     */
    internal val emptyPoolItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Tidak ada data pool (Type 1)", color = Color.Gray, fontStyle = FontStyle.Italic)
        }
    }
    internal val poolDetailCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }
    internal val poolDetailBatalText: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }
    internal val poolDetailTambahkanText: @Composable RowScope.() -> Unit = {
        Text("Tambahkan", color = Color.White, fontWeight = FontWeight.Bold)
    }
    /**
     * A 160dp white card with 24dp rounded corners and 16dp inner padding that holds the animated
     * canvas and its label.
     */
    internal val submittingIndicator: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(160.dp)
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // One transition drives all five values, so they share a clock. Each one loops every
            // 1200 ms with Restart, so their keyframe times line up.
            val transition = rememberInfiniteTransition(label = "water_drop")
            // The drop's offset falls linearly from -50 to 60 pixels each cycle; for example, at
            // 600 ms it is 5.
            val dropY by transition.animateFloat(
                initialValue = -50f,
                targetValue = 60f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "drop_y"
            )
            // Opacity holds at 1 until 800 ms, drops to 0 by 1000 ms, and stays at the target 0
            // until the cycle restarts.
            val dropAlpha by transition.animateFloat(
                initialValue = 1f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 1200
                        1f at 800
                        0f at 1000
                    },
                    repeatMode = RepeatMode.Restart
                ),
                label = "drop_alpha"
            )
            // The vertical stretch rises from 1 at 0 ms to 1.3 at 800 ms and then holds at the 1.3
            // target through 1200 ms.
            val dropScaleY by transition.animateFloat(
                initialValue = 1f,
                targetValue = 1.3f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 1200
                        1f at 0
                        1.3f at 800
                    },
                    repeatMode = RepeatMode.Restart
                ),
                label = "drop_scale_y"
            )
            // The ring stays at 0.2 until 800 ms and then grows to 1.8 at 1200 ms, so its 24dp
            // base radius goes from 4.8dp to 43.2dp.
            val rippleScale by transition.animateFloat(
                initialValue = 0.2f,
                targetValue = 1.8f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 1200
                        0.2f at 800
                        1.8f at 1200
                    },
                    repeatMode = RepeatMode.Restart
                ),
                label = "ripple_scale"
            )
            // The keyframe at 0 ms overrides the 0.6 initial value, so the ring is hidden until
            // 800 ms, flashes to 0.6 at 850 ms, and fades out by 1200 ms, which is just as the
            // drop fades away.
            val rippleAlpha by transition.animateFloat(
                initialValue = 0.6f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 1200
                        0f at 0
                        0f at 800
                        0.6f at 850
                        0f at 1200
                    },
                    repeatMode = RepeatMode.Restart
                ),
                label = "ripple_alpha"
            )

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) comes from the enclosing Column and gives the canvas the height left
                // over after the spacer and label.
                Canvas(modifier = Modifier.size(80.dp).weight(1f)) {
                    // The drop and the ring are both placed relative to this centre point,
                    // computed from the canvas size on each draw.
                    val width = size.width
                    val height = size.height
                    val centerX = width / 2f
                    val centerY = height / 2f

                    // Ripple ring below the centre where the drop lands
                    drawCircle(
                        color = Color(0xFFE65100),
                        radius = 24.dp.toPx() * rippleScale,
                        center = Offset(centerX, centerY + 65f),
                        alpha = rippleAlpha,
                        style = Stroke(width = 2.dp.toPx())
                    )

                    // Falling drop shape, hidden once it reaches the ripple
                    if (dropY < 60f) {
                        val path = Path()
                        val dropWidth = 12.dp.toPx()
                        // Scaling only the height stretches the drop to up to 1.3 times its length
                        // as it falls, while its width stays 12dp.
                        val dropHeight = 18.dp.toPx() * dropScaleY
                        // The tip sits dropHeight above the bottom, and the bottom follows dropY;
                        // at dropY = -50, the bottom is 50 pixels above the centre.
                        val top = dropY + centerY - dropHeight
                        val bottom = dropY + centerY
                        // The path starts at the pointed top and runs two cubic curves, down the
                        // left side to the bottom centre and back up the right side. Its side
                        // control points sit 40% of the height above the bottom, which gives a
                        // round base and a pointed tip.
                        path.moveTo(centerX, top)
                        path.cubicTo(
                            centerX - dropWidth, dropY + centerY - dropHeight * 0.4f,
                            centerX - dropWidth, bottom,
                            centerX, bottom
                        )
                        path.cubicTo(
                            centerX + dropWidth, bottom,
                            centerX + dropWidth, dropY + centerY - 0.4f * dropHeight,
                            centerX, top
                        )
                        // The closed outline is filled, not stroked, and fades with dropAlpha.
                        path.close()
                        drawPath(path, Color(0xFFE65100), alpha = dropAlpha)
                    }
                }
                // Puts 8dp between the canvas and the loading label.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Memuat Detail SPB...",
                    color = Color(0xFFBF360C),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
