/*
 * Holds ready-made composable lambdas for the doket panen form screen. They cover button labels,
 * section headers for a lazy list, dialog title and body pieces, an NFC-blocked warning, a back
 * icon, a preview call of DoketPanenFormContent and an animated saving indicator. None of the
 * lambdas takes parameters, so callers can pass the same instance into a slot every time. The
 * receiver type decides where each one fits: RowScope lambdas fill button-content slots,
 * ColumnScope and LazyItemScope ones go into a column or a lazy-list item, and receiver-less ones
 * fill plain slots such as a dialog title. Only savingIndicator keeps state, an infinite
 * transition remembered inside its own composition.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Grade
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Square
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas without captured state used by the doket panen form screen.
 */
internal object ComposableSingletons {
    /**
     * The arguments are positional, so their meaning follows the parameter order of
     * DoketPanenFormContent. Reordering that signature would silently shift these sample values
     * into other fields. The trailing {} is a no-op lambda.
     */
    internal val formPreview: @Composable () -> Unit = {
        DoketPanenFormContent(
            "001",
            "A01",
            "ESTATE",
            "OA",
            "G01",
            "KRP",
            "John Doe",
            "12345",
            {}
        )
    }

    /**
     * A 160dp card, 90% opaque white with a rounded border, showing a falling and splashing water
     * drop above a pulsing "Menyimpan..." (saving) caption.
     */
    internal val savingIndicator: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(160.dp)
                .background(Color.White.copy(alpha = 0.9f), RoundedCornerShape(24.dp))
                .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(24.dp))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // One remembered transition drives both the drop cycle and the caption pulse, so
            // recompositions do not restart either animation.
            val transition = rememberInfiniteTransition(label = "waterdrop")
            // Runs linearly from 0 to 1 in 1200 ms, then jumps back to 0 because of Restart.
            // Everything below splits each cycle at 0.7: 0 to 0.7 (840 ms) is the fall and 0.7 to
            // 1 (360 ms) is the splash.
            val fallProgress by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "fall"
            )

            // During the fall the drop moves linearly from -40dp to +40dp; for example, at
            // progress 0.35 it sits at -40 + 80 × 0.5 = 0dp.
            val offsetY = if (fallProgress < 0.7f) {
                (-40).dp + (80.dp * (fallProgress / 0.7f))
            } else {
                // After the fall the drop holds at 40dp, the same offset the ring uses, so the
                // splash appears where the drop stopped.
                40.dp
            }
            // Over the splash phase the drop fades from 1 to 0 and grows from 1 to 1.5. At
            // progress 0.85 the fraction is 0.15 / 0.3 = 0.5, giving alpha 0.5 and scale 1.25.
            val dropAlpha = if (fallProgress < 0.7f) 1f else 1f - ((fallProgress - 0.7f) / 0.3f)
            val dropScale = if (fallProgress < 0.7f) 1f else 1f + 0.5f * ((fallProgress - 0.7f) / 0.3f)

            // The ring expands from 0 to full size while fading out, over the same phase. At 0.85
            // both its scale and alpha are 0.5; during the fall both stay at 0.
            val ringScale = if (fallProgress >= 0.7f) (fallProgress - 0.7f) / 0.3f else 0f
            val ringAlpha = if (fallProgress >= 0.7f) 1f - ((fallProgress - 0.7f) / 0.3f) else 0f

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                // A fixed 100dp-high area keeps the layout from jumping while the drop moves.
                // Offsets shift drawing without changing this box's measured size, so at -40dp the
                // drop draws above the box's top edge.
                Box(
                    modifier = Modifier
                        .height(100.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The ring is composed only once its scale is above 0, which is never during
                    // the fall and not at exactly 0.7.
                    if (ringScale > 0f) {
                        Box(
                            modifier = Modifier
                                .offset(y = 40.dp)
                                .size(48.dp)
                                .scale(ringScale)
                                .alpha(ringAlpha)
                                .border(2.dp, Color(0xFFE65100), CircleShape)
                        )
                    }

                    // The modifiers apply size, then offset, then scale and alpha. Scaling
                    // therefore grows the icon around its own shifted position, not around the
                    // box.
                    Icon(
                        Icons.Outlined.WaterDrop,
                        contentDescription = null,
                        tint = Color(0xFFE65100),
                        modifier = Modifier
                            .size(36.dp)
                            .offset(y = offsetY)
                            .scale(dropScale)
                            .alpha(dropAlpha)
                    )
                }

                Spacer(Modifier.height(8.dp))

                // The caption pulses from 0.5 to 1 over 800 ms, then back again (Reverse), for a
                // 1600 ms round trip. That period does not match the 1200 ms drop cycle, so the
                // two animations drift in and out of step.
                val textAlpha by transition.animateFloat(
                    initialValue = 0.5f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(animation = tween(800, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
                    label = "textAlpha"
                )
                Text(
                    "Menyimpan...",
                    color = Color(0xFF334155),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    modifier = Modifier.alpha(textAlpha)
                )
            }
        }
    }

    /**
     * Full width plus centered alignment keeps the text centered across the whole button rather
     * than packed at the start of the row.
     */
    internal val saveToCardLabel: @Composable RowScope.() -> Unit = {
        Text("OK, Simpan ke Kartu", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    /**
     * The message says the doket data on this NFC tag has not yet been put on an SPB (there is no
     * MUAT status), so the write to the tag is cancelled. The icon and text use red shades.
     */
    internal val nfcBlockedMessage: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFDC2626), modifier = Modifier.size(20.dp))
            Text(
                text = "Data doket di NFC ini dideteksi belum di SPB kan (tidak ada status MUAT). Transaksi tulis ke NFC dibatalkan.",
                color = Color(0xFF991B1B),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Unlike the full-width labels, this one sizes to its text and takes the theme's primary
     * colour, the usual look for a text-style dialog button.
     */
    internal val blockedCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Tutup", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }

    /**
     * A 56dp circle in the primary-container colour holds a 28dp info icon. Below it, after a 16dp
     * gap, sits the centered title "Pilih Output" (choose output).
     */
    internal val outputDialogHeader: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Pilih Output",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Tells the user to choose which follow-up process to run now that the harvest data has been
     * entered.
     */
    internal val outputDialogText: @Composable () -> Unit = {
        Text(
            text = "Setelah data panen selesai diinput, pilih proses lanjutan yang ingin dijalankan.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val cancelTransactionLabel: @Composable RowScope.() -> Unit = {
        Text("Transaksi Batal / Tutup", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy-list item. qualityHeader
     * uses the same icon and colour and differs only in its title.
     */
    internal val harvestHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "Hasil Panen",
            Icons.Outlined.Grade,
            Color(0xFF10B981)
        )
    }

    internal val otherHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "Lainnya",
            Icons.Outlined.Square,
            Color(0xFF00B0FF)
        )
    }

    internal val retapVerifyLabel: @Composable RowScope.() -> Unit = {
        Text("Tap Ulang & Verifikasi", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    /**
     * A compact 16dp icon, 4dp gap and 12sp bold text. nfcButtonContent and printButtonContent
     * follow the same layout, so changing one usually means changing all three.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Batal",
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Batal", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * A title row pairing the theme's error-coloured warning icon with "Validasi Jarak TPH" (TPH
     * distance validation).
     */
    internal val distanceCheckTitle: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(24.dp))
            Text("Validasi Jarak TPH", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
    }

    internal val nfcButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Nfc,
            contentDescription = "NFC",
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("NFC", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val qualityHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "Kualitas Panen",
            Icons.Outlined.Grade,
            Color(0xFF10B981)
        )
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }

    /**
     * ExtraBold 16sp in the primary colour makes this completion label stand out from the plain
     * centered labels such as finishLabel.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            "SELESAI",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 16.sp,
            color = MaterialTheme.colorScheme.primary
        )
    }

    internal val finishLabel: @Composable RowScope.() -> Unit = {
        Text("Selesai", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Batal", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    internal val printButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Print,
            contentDescription = "Print",
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Print", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val clearRewriteLabel: @Composable RowScope.() -> Unit = {
        Text("Bersihkan & Tulis Ulang", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    /**
     * The amber colour and person icon distinguish the harvester section from the green result and
     * quality headers.
     */
    internal val harvesterHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "Data Pemanen",
            Icons.Outlined.Person,
            Color(0xFFF59E0B)
        )
    }

    internal val documentationHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "Dokumentasi",
            Icons.Outlined.PhotoCamera,
            Color(0xFF8B5CF6)
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. The fully qualified Color is the
     * same class as the imported Color, so the white tint is unchanged.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Kembali",
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
}
