package com.smart.harvestingapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.smart.harvestingapp.data.network.SyncController

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsHomeScreenKt {
    /**
     * Each value is created once and shared, so the same lambda instance is reused on every
     * recomposition. That only holds while the lambdas capture nothing: a value read from outside
     * would be fixed at first use.
     */
    internal val `lambda$593031665`: @Composable () -> Unit =
        {
            Text(
                text = "SMART Harvesting",
                color = Color(0xFFFFC107),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * The tint matches the 0xFFFFC107 title color. The leading 0xFF byte is alpha, so the color is
     * fully opaque.
     */
    internal val `lambda$597444739`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "Pengaturan",
                modifier = Modifier.Companion.size(20.dp),
                tint = Color(0xFFFFC107),
            )
        }

    /**
     * The RowScope receiver makes this fit slots typed RowScope.() -> Unit, such as a button's
     * content. A plain () -> Unit would not type-check there.
     */
    internal val `lambda$-816940351`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Mulai Sync Sekarang",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * contentDescription gives this icon-only control an accessibility label, because it has no
     * text of its own.
     */
    internal val `lambda$-1907388490`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Tutup",
                modifier = Modifier.Companion.size(18.dp),
                tint = Color(0xFF9CA3AF),
            )
        }

    internal val `lambda$1793882303`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Tutup",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Same content as lambda$-1907388490 but a separate value, so an edit to one does not reach
     * the other.
     */
    internal val `lambda$377847`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Tutup",
                modifier = Modifier.Companion.size(18.dp),
                tint = Color(0xFF9CA3AF),
            )
        }

    internal val `lambda$-774583452`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Tutup",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    internal val `lambda$-334020261`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Sync Semua",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * This is the only "Tutup" button text with an explicit color. The others take the content
     * color of the slot that hosts them.
     */
    internal val `lambda$-1944862675`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Tutup",
                color = Color(0xFF4B5563),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * fillMaxWidth stretches the row across its parent. spacedBy(8.dp) puts exactly 8dp between
     * the icon and the title and adds no outer padding.
     */
    internal val `lambda$126554164`: @Composable () -> Unit =
        {
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                verticalAlignment = Alignment.Companion.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // contentDescription is null, so accessibility services skip the icon and the
                // "Profil Pengguna" text beside it carries the meaning.
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.Companion.size(24.dp),
                    tint = Color(0xFF26B36A),
                )
                Text(
                    text = "Profil Pengguna",
                    color = Color(0xFF1F2937),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

    internal val `lambda$-1158635707`: @Composable () -> Unit =
        {
            Text(
                text = "Password Lama",
                fontSize = 12.sp,
            )
        }

    internal val `lambda$150484412`: @Composable () -> Unit =
        {
            Text(
                text = "Password Baru",
                fontSize = 12.sp,
            )
        }

    internal val `lambda$-2119308227`: @Composable () -> Unit =
        {
            Text(
                text = "Konfirmasi Password Baru",
                fontSize = 12.sp,
            )
        }

    /**
     * White text assumes the hosting button has a dark enough background. This composable does not
     * set one.
     */
    internal val `lambda$1938815230`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Cek Update",
                color = Color.Companion.White,
                fontSize = 12.sp,
            )
        }

    /**
     * This is the only title that reads its color from MaterialTheme. It follows the colorScheme
     * in effect where it is composed, while the other colors here stay fixed.
     */
    internal val `lambda$-703589714`: @Composable () -> Unit =
        {
            Text(
                text = "Opsi Sinkronisasi TPH",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    internal val `lambda$-668348842`: @Composable () -> Unit =
        {
            Text(text = "Pilih Kebun (FCBA)")
        }

    /**
     * The text becomes the accessibility label for the dropdown arrow.
     */
    internal val `lambda$-789648330`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Pilih Kebun",
            )
        }

    internal val `lambda$1139924917`: @Composable () -> Unit =
        {
            Text(text = "Klik untuk memilih...")
        }

    internal val `lambda$1734523350`: @Composable () -> Unit =
        {
            Text(
                text = "Tidak ada kebun lain",
                color = Color.Companion.Gray,
                fontSize = 13.sp,
            )
        }

    internal val `lambda$1950348465`: @Composable () -> Unit =
        {
            Text(text = "Pilih Afdeling")
        }

    /**
     * The text becomes the accessibility label for the dropdown arrow.
     */
    internal val `lambda$723597969`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Pilih Afdeling",
            )
        }

    internal val `lambda$918887248`: @Composable () -> Unit =
        {
            Text(text = "Klik untuk memilih...")
        }

    internal val `lambda$-1075281871`: @Composable () -> Unit =
        {
            Text(
                text = "Tidak ada afdeling untuk FCBA ini",
                color = Color.Companion.Gray,
                fontSize = 13.sp,
            )
        }

    internal val `lambda$501029530`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Sync",
                color = Color.Companion.White,
            )
        }

    internal val `lambda$29488425`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Batal")
        }

    internal val `lambda$674497825`: @Composable () -> Unit =
        {
            Text(
                text = "Pengaturan",
                color = Color(0xFFF3F8F3),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * The AutoMirrored variant flips horizontally in right-to-left layouts, so the arrow always
     * points toward the leading edge.
     */
    internal val `lambda$8798336`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Kembali",
                tint = Color(0xFFF3F8F3),
            )
        }

    internal val `lambda$-1702917376`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Cek Ulang",
                color = Color.Companion.White,
                fontSize = 12.sp,
            )
        }

    internal val `lambda$831706692`: @Composable () -> Unit =
        {
            Text(text = "DEV (dev.panen.example)")
        }

    internal val `lambda$1655387437`: @Composable () -> Unit =
        {
            Text(text = "PROD (app.panen.example)")
        }

    /**
     * Same label as lambda$831706692, held as its own instance. Changing one text leaves the other
     * unchanged.
     */
    internal val `lambda$747844027`: @Composable () -> Unit =
        {
            Text(text = "DEV (dev.panen.example)")
        }

    /**
     * Same label as lambda$1655387437, held as its own instance.
     */
    internal val `lambda$2031057508`: @Composable () -> Unit =
        {
            Text(text = "PROD (app.panen.example)")
        }

    internal val `lambda$845775216`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Batal")
        }

    /**
     * FontWeight.Companion.Bold is the same value as FontWeight.Bold used elsewhere in this file.
     */
    internal val `lambda$-740984227`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Logout",
                fontWeight = FontWeight.Companion.Bold,
            )
        }

    // Home screen filled with mock data; every callback is a no-op.
    internal val `lambda$-1152765675`: @Composable () -> Unit =
        {
            HomeScreenContent(
                "Budi Santoso",
                "Kerni Panen",
                "BS",
                null,
                "Sen, 1 Jan 2024",
                "Selamat Pagi",
                100L,
                "Kebun Raya",
                "AFD A",
                "G001",
                "12345",
                { _, _, onResult -> onResult(true, "Mock Success") },
                false,
                false,
                null,
                false,
                emptyList(),
                null,
                false,
                false,
                false,
                SyncController.SyncMode.FULL,
                null,
                12,
                Pair(150, 5),
                100,
                5,
                "KRP",
                true,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                System.currentTimeMillis(),
                null,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                false,
                {},
                {},
            )
        }

    /**
     * This row has no width modifier, so it wraps its content. The 14dp icon and 11sp text sit 4dp
     * apart.
     */
    internal val `lambda$1263450252`: @Composable RowScope.() -> Unit =
        {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The null contentDescription leaves the "Sync" text as the only label read out
                // for this row.
                Icon(
                    imageVector = Icons.Default.Sync,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    text = "Sync",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
}
