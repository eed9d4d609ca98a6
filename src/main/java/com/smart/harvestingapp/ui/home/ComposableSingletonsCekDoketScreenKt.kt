/*
 * Holds fixed pieces of composable content for the Cek Doket screen: a title, toolbar icons, map
 * option labels, a status legend, and close and apply button contents. Each one is a property of a
 * singleton object, so every caller receives the same lambda instance instead of building a new
 * one. None of the lambdas reads state or takes parameters, so each always draws the same output.
 * Those typed with a ColumnScope or RowScope receiver can only be passed to slots that run inside
 * a matching Column or Row. Fields are set when the object is first used, and no call order is
 * required.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by the CekDoket screen.
internal object ComposableSingletonsCekDoketScreenKt {
    /**
     * The white text shows only against a darker background, which whoever places this title must
     * provide.
     */
    val title: @Composable () -> Unit = {
        Text(
            text = "Cek Doket",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * An AutoMirrored icon flips in right-to-left layouts, so the back arrow points the right way
     * in either text direction.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored
                .Filled.ArrowBack,
            contentDescription = "Kembali",
            tint = Color.White
        )
    }

    /**
     * The contentDescription is what accessibility services announce, because this icon has no
     * visible label.
     */
    val syncIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = "Sync Manual",
            tint = Color.White
        )
    }

    /**
     * No tint is passed here, so Icon falls back to LocalContentColor from its enclosing
     * component; the next three icons do the same.
     */
    val filterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FilterList,
            contentDescription = "Filter"
        )
    }

    val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = "Zoom In"
        )
    }

    val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = "Zoom Out"
        )
    }

    val baseMapIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Layers,
            contentDescription = "Peta Dasar"
        )
    }

    /**
     * This and the next two labels share 13.sp, so they match in size when shown together as
     * base-map choices.
     */
    val noBaseMapLabel: @Composable () -> Unit = {
        Text(
            text = "Tanpa Peta",
            fontSize = 13.sp
        )
    }

    val osmLabel: @Composable () -> Unit = {
        Text(
            text = "OpenStreetMap",
            fontSize = 13.sp
        )
    }

    val satelliteLabel: @Composable () -> Unit = {
        Text(
            text = "Satelit World",
            fontSize = 13.sp
        )
    }

    /**
     * The ColumnScope receiver is not used by the body, which opens its own padded Column. Worked
     * size: a 9.sp header, three 8.sp rows and three 1.dp gaps come to about 36 units of content,
     * plus 12.dp of vertical padding.
     */
    val statusLegend: @Composable ColumnScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(6.dp)
        ) {
            // Each line height equals its font size, which removes extra leading so the legend
            // stays compact; the header is bold and darker than the row labels.
            Text(
                text = "Keterangan:",
                color = Color(0xFF1F2937),
                fontSize = 9.sp,
                lineHeight = 9.sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each legend row uses the same 8.dp swatch with 2.dp rounded corners, so only the
                // fill color tells the statuses apart. Adding a status means copying one whole
                // Row.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = Color(0xFF2E7D32),
                            shape = RoundedCornerShape(2.dp)
                        )
                )
                Text(
                    text = "Selesai",
                    color = Color(0xFF4B5563),
                    fontSize = 8.sp,
                    lineHeight = 8.sp
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = Color(0xFFFBC02D),
                            shape = RoundedCornerShape(2.dp)
                        )
                )
                Text(
                    text = "Selisih",
                    color = Color(0xFF4B5563),
                    fontSize = 8.sp,
                    lineHeight = 8.sp
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = Color(0xFFD32F2F),
                            shape = RoundedCornerShape(2.dp)
                        )
                )
                Text(
                    text = "Belum Diangkut",
                    color = Color(0xFF4B5563),
                    fontSize = 8.sp,
                    lineHeight = 8.sp
                )
            }
        }
    }

    /**
     * The Row adds its own padding of 16.dp horizontally and 10.dp vertically, so the host slot
     * does not need to pad this content.
     */
    val closeRouteLabel: @Composable ColumnScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            // The 16.dp icon is sized to sit beside the 13.sp label, with an 8.dp gap between
            // them.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Tutup Rute",
                modifier = Modifier.size(16.dp),
                tint = Color.White
            )
            Text(
                text = "Tutup Rute",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The grey tint and the white tint at the later close icon give two otherwise identical Close
     * icons for use on different backgrounds.
     */
    val pointCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = Color(0xFF9CA3AF)
        )
    }

    /**
     * The RowScope receiver matches button content slots such as Material3 Button, whose content
     * runs inside a Row.
     */
    val pointCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tutup",
            fontWeight = FontWeight.Bold
        )
    }

    val filterCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = Color.White
        )
    }

    /**
     * This label keeps the 13.sp size used by the base-map option labels.
     */
    val allAfdelingItem: @Composable () -> Unit = {
        Text(
            text = "Semua Afdeling",
            fontSize = 13.sp
        )
    }

    /**
     * Like the close label above, this bold text has a RowScope receiver so it can fill a button
     * content slot.
     */
    val applyFilterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Terapkan",
            fontWeight = FontWeight.Bold
        )
    }
}
