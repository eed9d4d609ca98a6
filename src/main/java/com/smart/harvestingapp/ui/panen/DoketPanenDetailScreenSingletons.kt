/*
 * Holds the detail screen's fixed pieces of UI as composable lambdas stored once in a singleton
 * object, so every read returns the same lambda instance instead of a new one built during each
 * recomposition. The pieces fall into three groups: white icons with content descriptions, text
 * and icon pairs for action menu entries, and section headers. Menu text and menu icons are
 * separate properties, so a caller passes one of each to fill an entry. The header lambdas have a
 * LazyItemScope receiver, so they can only be invoked from inside a lazy list item.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Grade
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Square
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Pre-computed component singletons for DoketPanenDetailScreen
internal object DoketPanenDetailScreenSingletons {
    /**
     * White tint with a non-null content description, so accessibility services announce this
     * icon, unlike the decorative menu icons below.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Kembali",
            tint = Color.White
        )
    }

    /**
     * Same white tint and described-icon pattern as the back icon; the description names the
     * action menu this icon opens.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Menu Aksi",
            tint = Color.White
        )
    }

    // Menu Items - Cetak Ulang
    val reprintText: @Composable () -> Unit = {
        Text(
            text = "Cetak Ulang",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            fontSize = 14.sp
        )
    }
    /**
     * The content description is null because the paired reprintText lambda already supplies the
     * visible label for this menu entry.
     */
    val printIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Print,
            contentDescription = null,
            tint = Color(0xFF0F766E)
        )
    }

    // Menu Items - Bagikan Struk
    val shareText: @Composable () -> Unit = {
        Text(
            text = "Bagikan Struk",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            fontSize = 14.sp
        )
    }
    /**
     * Uses the same teal tint value as the other menu icons; a tint change has to be made in each
     * of them separately.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            tint = Color(0xFF0F766E)
        )
    }

    // Menu Items - Tulis ke NFC
    val nfcText: @Composable () -> Unit = {
        Text(
            text = "Tulis ke NFC",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            fontSize = 14.sp
        )
    }
    /**
     * Like the other menu icons, it carries no content description of its own and relies on the
     * matching nfcText label.
     */
    val nfcIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Nfc,
            contentDescription = null,
            tint = Color(0xFF0F766E)
        )
    }

    // Menu Items - Sinkronisasi Data
    val syncText: @Composable () -> Unit = {
        Text(
            text = "Sinkronisasi Data",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            fontSize = 14.sp
        )
    }
    /**
     * Paired with syncText; apart from the icon, it is identical to the other menu icons.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = Color(0xFF0F766E)
        )
    }

    // Section Headers
    val dataHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Data Pemanen",
            icon = Icons.Outlined.Person,
            iconColor = Color(0xFF0F766E)
        )
    }

    /**
     * Uses a purple icon colour, unlike the teal and green used by the other headers.
     */
    val documentationHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Dokumentasi",
            icon = Icons.Outlined.PhotoCamera,
            iconColor = Color(0xFF8B5CF6)
        )
    }

    /**
     * Shares the Grade icon and the green colour with qualityHeader, so these two headers differ
     * only in their title text.
     */
    val harvestHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Hasil Panen",
            icon = Icons.Outlined.Grade,
            iconColor = Color(0xFF10B981)
        )
    }

    /**
     * Identical to harvestHeader except for the title, so a style change meant for both must be
     * made in both.
     */
    val qualityHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Kualitas Panen",
            icon = Icons.Outlined.Grade,
            iconColor = Color(0xFF10B981)
        )
    }

    /**
     * The only header with the Square icon and this light blue colour.
     */
    val otherHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Lainnya",
            icon = Icons.Outlined.Square,
            iconColor = Color(0xFF00B0FF)
        )
    }

    /**
     * Like the back and more icons, it is tinted white and has its own content description.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = Color.White
        )
    }
}
