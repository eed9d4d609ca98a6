/*
 * Holds the home screen's fixed pieces of composable UI as lambdas, each stored in a property of
 * one object: titles, button labels, icons, picker texts and a preview. Because each lambda is
 * built once when the object is initialised, every caller gets the same instance on every
 * recomposition rather than a new lambda. Values typed RowScope.() -> Unit fit slots that run
 * their content inside a Row, such as a Material 3 Button's content, while the plain () -> Unit
 * values fit title, label, icon or placeholder slots. The preview passes fixed mock values to
 * HomeScreenContent by position, so its argument order must match that function's parameters. One
 * of its callbacks calls its third argument at once with true and a fixed message, and the
 * timestamps it passes are read from System.currentTimeMillis() each time the preview composes.
 */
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

/**
 * A Kotlin object, so there is a single instance, and its internal properties are visible only
 * inside this module.
 */
object ComposableSingletonsHomeScreenKt {
    /**
     * The title colour is a fixed value rather than one read from MaterialTheme, so a theme change
     * does not reach it.
     */
    internal val homeTitle: @Composable () -> Unit =
        {
            Text(
                text = "SMART Harvesting",
                color = Color(0xFFFFC107),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Uses the same fixed tint as homeTitle; the two stay matched only if both are edited
     * together. The content description is what screen readers announce for this icon.
     */
    internal val settingsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "Pengaturan",
                modifier = Modifier.Companion.size(20.dp),
                tint = Color(0xFFFFC107),
            )
        }

    /**
     * Sets no colour, so the text takes the content colour that the surrounding button slot
     * provides.
     */
    internal val startSyncLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Mulai Sync Sekarang",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Draws an 18 dp clear icon with a fixed tint. syncResultCloseIcon draws the same thing.
     */
    internal val syncDialogCloseIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Tutup",
                modifier = Modifier.Companion.size(18.dp),
                tint = Color(0xFF9CA3AF),
            )
        }

    /**
     * Same text as syncDialogCloseLabel but at 13 sp instead of 12 sp, which is the only
     * difference between them.
     */
    internal val syncResultCloseLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Tutup",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Same content as syncDialogCloseIcon but a separate value, so an edit to one does not reach
     * the other.
     */
    internal val syncResultCloseIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Tutup",
                modifier = Modifier.Companion.size(18.dp),
                tint = Color(0xFF9CA3AF),
            )
        }

    /**
     * One of three close labels with the same text. Sizes are 12 sp here, 13 sp in
     * syncResultCloseLabel, and 12 sp plus a fixed colour in profileCloseLabel.
     */
    internal val syncDialogCloseLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Tutup",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Bold 12 sp with no colour, so the enclosing button decides its colour.
     */
    internal val syncAllLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Sync Semua",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * The only close label that sets its own colour, which overrides the content colour given by
     * the button.
     */
    internal val profileCloseLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Tutup",
                color = Color(0xFF4B5563),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Puts the icon and the heading in a full-width Row. They are centred vertically with 8 dp
     * between them.
     */
    internal val profileTitle: @Composable () -> Unit =
        {
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                verticalAlignment = Alignment.Companion.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null content description marks the icon as decorative, so screen readers skip
                // it and read the heading beside it.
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

    /**
     * The three password labels share one 12 sp style with no colour, but each is a separate
     * value, so a change to one does not reach the others.
     */
    internal val oldPasswordLabel: @Composable () -> Unit =
        {
            Text(
                text = "Password Lama",
                fontSize = 12.sp,
            )
        }

    internal val newPasswordLabel: @Composable () -> Unit =
        {
            Text(
                text = "Password Baru",
                fontSize = 12.sp,
            )
        }

    internal val confirmPasswordLabel: @Composable () -> Unit =
        {
            Text(
                text = "Konfirmasi Password Baru",
                fontSize = 12.sp,
            )
        }

    /**
     * White 12 sp text. recheckUpdateLabel uses the same style with different wording.
     */
    internal val checkUpdateLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Cek Update",
                color = Color.Companion.White,
                fontSize = 12.sp,
            )
        }

    /**
     * The only value here that reads its colour from MaterialTheme during composition, so it
     * follows the current colour scheme, including dark mode.
     */
    internal val tphSyncTitle: @Composable () -> Unit =
        {
            Text(
                text = "Opsi Sinkronisasi TPH",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Label for the kebun picker field. kebunPickerIcon and pickerPlaceholder complete that field.
     */
    internal val kebunPickerLabel: @Composable () -> Unit =
        {
            Text(text = "Pilih Kebun (FCBA)")
        }

    /**
     * Its content description is the text screen readers read for the dropdown arrow.
     * afdelingPickerIcon follows the same pattern with its own description.
     */
    internal val kebunPickerIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Pilih Kebun",
            )
        }

    /**
     * Same text as afdelingPickerPlaceholder but held as a separate value, so the two can change
     * independently.
     */
    internal val pickerPlaceholder: @Composable () -> Unit =
        {
            Text(text = "Klik untuk memilih...")
        }

    /**
     * Gray 13 sp text, the same style as noAfdelingItem. Only the wording differs.
     */
    internal val noKebunItem: @Composable () -> Unit =
        {
            Text(
                text = "Tidak ada kebun lain",
                color = Color.Companion.Gray,
                fontSize = 13.sp,
            )
        }

    /**
     * Label for the afdeling picker, paired with afdelingPickerIcon and afdelingPickerPlaceholder.
     */
    internal val afdelingPickerLabel: @Composable () -> Unit =
        {
            Text(text = "Pilih Afdeling")
        }

    internal val afdelingPickerIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Pilih Afdeling",
            )
        }

    internal val afdelingPickerPlaceholder: @Composable () -> Unit =
        {
            Text(text = "Klik untuk memilih...")
        }

    /**
     * Shown instead of afdeling entries. It shares its gray 13 sp style with noKebunItem.
     */
    internal val noAfdelingItem: @Composable () -> Unit =
        {
            Text(
                text = "Tidak ada afdeling untuk FCBA ini",
                color = Color.Companion.Gray,
                fontSize = 13.sp,
            )
        }

    /**
     * White text at the default size. Unlike tphSyncCancelLabel, it sets its own colour over the
     * button's content colour.
     */
    internal val tphSyncLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Sync",
                color = Color.Companion.White,
            )
        }

    /**
     * Sets no style, so both size and colour come from the surrounding slot.
     */
    internal val tphSyncCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Batal")
        }

    /**
     * The same fixed colour also tints settingsBackIcon, so changing one without the other splits
     * the header colours.
     */
    internal val settingsTitle: @Composable () -> Unit =
        {
            Text(
                text = "Pengaturan",
                color = Color(0xFFF3F8F3),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * An AutoMirrored icon flips in right-to-left layouts, so the arrow keeps pointing toward
     * "back" in either direction.
     */
    internal val settingsBackIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Kembali",
                tint = Color(0xFFF3F8F3),
            )
        }

    /**
     * Same colour and size as checkUpdateLabel, so both update buttons read alike.
     */
    internal val recheckUpdateLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Cek Ulang",
                color = Color.Companion.White,
                fontSize = 12.sp,
            )
        }

    /**
     * Text only. Which server each label stands for is decided outside this object.
     */
    internal val server1DevLabel: @Composable () -> Unit =
        {
            Text(text = "DEV (dev.panen.example)")
        }

    /**
     * Paired with server1DevLabel as the two options of the first server choice.
     */
    internal val server1ProdLabel: @Composable () -> Unit =
        {
            Text(text = "PROD (app.panen.example)")
        }

    /**
     * Same label as server1DevLabel, held as its own instance. Changing one text leaves the other
     * unchanged.
     */
    internal val server2DevLabel: @Composable () -> Unit =
        {
            Text(text = "DEV (dev.panen.example)")
        }

    /**
     * Same label as server1ProdLabel, held as its own instance.
     */
    internal val server2ProdLabel: @Composable () -> Unit =
        {
            Text(text = "PROD (app.panen.example)")
        }

    /**
     * Uses the default weight, while logoutLabel is bold, so the two buttons differ only in
     * weight.
     */
    internal val logoutCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Batal")
        }

    /**
     * FontWeight.Companion.Bold is the same value as the FontWeight.Bold used elsewhere in this
     * object.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Logout",
                fontWeight = FontWeight.Companion.Bold,
            )
        }

    // Home screen filled with mock data; every callback is a no-op.
    internal val homeScreenPreview: @Composable () -> Unit =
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
     * An inner Row groups a 14 dp icon and 11 sp text with 4 dp spacing. It is centred vertically
     * inside the button's own RowScope.
     */
    internal val syncButtonContent: @Composable RowScope.() -> Unit =
        {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A null description leaves the meaning to the "Sync" text beside it, so screen
                // readers do not announce it twice.
                Icon(
                    imageVector = Icons.Default.Sync,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                // At 11 sp bold, this is the smallest text in this object.
                Text(
                    text = "Sync",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
}
