/*
 * Holds fixed pieces of the attendance-report UI as composable lambdas stored in one object, so
 * each text, title and icon is created once and can be passed by reference into slot parameters.
 * Lambdas typed RowScope.() -> Unit fit slots that lay out their content in a row, such as button
 * content. Plain () -> Unit lambdas fit title, text and icon slots. Theme colors are read from
 * MaterialTheme each time a lambda runs, so they follow whatever theme surrounds the call site.
 * Two sample lambdas at the end render the local attendance list and the checkout list with dummy
 * rows and empty callbacks.
 */
package com.smart.harvestingapp.ui.absensi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * None of these lambdas keeps state or captures outside values, so one instance can serve any
 * number of call sites.
 */
object ComposableSingletonsAbsensiReportKt {
    /**
     * This label uses the primary color, as do resyncButtonText and pruneAlertOkText, while the
     * dismiss labels use the muted outline color.
     */
    internal val printButtonText: @Composable RowScope.() -> Unit = {
        Text("Print", color = MaterialTheme.colorScheme.primary)
    }
    /**
     * This "Tutup" uses the outline color, while rowDetailTutupText and filterTutupText take the
     * default color, so they are separate instances and not interchangeable.
     */
    internal val printPreviewTutupText: @Composable RowScope.() -> Unit = {
        Text("Tutup", color = MaterialTheme.colorScheme.outline)
    }
    /**
     * Title lambdas have no RowScope receiver, so they can't be passed where a RowScope.() -> Unit
     * button slot is required, and the button labels can't fill a plain () -> Unit title slot.
     */
    internal val printPreviewTitle: @Composable () -> Unit = {
        Text("Print Preview", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * Sync Data is the primary-colored action, and resyncAbaikanText below is the outline-colored
     * dismiss option.
     */
    internal val resyncButtonText: @Composable RowScope.() -> Unit = {
        Text("Sync Data", color = MaterialTheme.colorScheme.primary)
    }
    /**
     * Abaikan uses outline, the same muted color as printPreviewTutupText and shareBatalText.
     */
    internal val resyncAbaikanText: @Composable RowScope.() -> Unit = {
        Text("Abaikan", color = MaterialTheme.colorScheme.outline)
    }
    /**
     * onSurface is the Material color for content drawn on a surface, which gives the dialog title
     * contrast against a surface-colored container.
     */
    internal val resyncConfirmTitle: @Composable () -> Unit = {
        Text("Konfirmasi Data Absensi", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * The title sets its color explicitly, while the four share option labels that follow set
     * none.
     */
    internal val shareDialogTitle: @Composable () -> Unit = {
        Text("Bagikan Absensi", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * No color is set here, so the text takes the content color provided by whatever wraps it. The
     * same holds for the other three share labels.
     */
    internal val shareCsvText: @Composable RowScope.() -> Unit = {
        Text("CSV (Tabel / Excel)")
    }
    internal val shareJsonText: @Composable RowScope.() -> Unit = {
        Text("JSON (Format Lokal)")
    }
    internal val shareCsvBluetoothText: @Composable RowScope.() -> Unit = {
        Text("CSV via Bluetooth")
    }
    internal val shareJsonBluetoothText: @Composable RowScope.() -> Unit = {
        Text("JSON via Bluetooth")
    }
    /**
     * Batal is muted with outline so it reads as less important than the four share options above
     * it.
     */
    internal val shareBatalText: @Composable RowScope.() -> Unit = {
        Text("Batal", color = MaterialTheme.colorScheme.outline)
    }
    internal val pruneAlertTitle: @Composable () -> Unit = {
        Text("Data Absensi Closed", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * Body text uses onSurfaceVariant, a lower-emphasis color than the onSurface used by
     * pruneAlertTitle.
     */
    internal val pruneAlertText: @Composable () -> Unit = {
        Text("Data absensi bulan lalu sudah close dan dihapus dari device.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    internal val pruneAlertOkText: @Composable RowScope.() -> Unit = {
        Text("OK", color = MaterialTheme.colorScheme.primary)
    }
    /**
     * Only the weight is set, so the color comes from the surrounding content color rather than
     * from onSurface as in the other dialog titles.
     */
    internal val rowDetailTitle: @Composable () -> Unit = {
        Text("Detail Data Kehadiran", fontWeight = FontWeight.Bold)
    }
    internal val rowDetailTutupText: @Composable RowScope.() -> Unit = {
        Text("Tutup")
    }
    /**
     * The onPrimary color only gives contrast on a primary-colored surface. The same holds for the
     * icons below and for checkOutTitle and checkOutBackIcon.
     */
    internal val kehadiranTitle: @Composable () -> Unit = {
        Text("Kehadiran", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    }
    /**
     * contentDescription is null, so screen readers skip this icon, and any spoken label has to
     * come from the element around it.
     */
    internal val kehadiranBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
    }
    /**
     * Unlike the back icon, shareIcon, nfcIcon and printIcon each carry a description, so they are
     * announced on their own.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Share", tint = MaterialTheme.colorScheme.onPrimary)
    }
    internal val nfcIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Nfc, contentDescription = "NFC", tint = MaterialTheme.colorScheme.onPrimary)
    }
    internal val printIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Print, contentDescription = "Print", tint = MaterialTheme.colorScheme.onPrimary)
    }
    /**
     * No tint or size is given, so this chevron takes the surrounding content color and the
     * default icon size. checkOutPreviousDateIcon instead fixes onSurface and 18 dp.
     */
    internal val previousDateIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, contentDescription = "Tanggal Sebelumnya")
    }
    /**
     * White is a fixed literal, so it stays white in light and dark themes alike and only shows up
     * against a dark background.
     */
    internal val nfcCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Tutup", tint = Color.White)
    }
    /**
     * All three Semua entries use 13 sp, so the kebun, afdeling and kemandoran options render at
     * the same size.
     */
    internal val semuaKebunText: @Composable () -> Unit = {
        Text("Semua Kebun", fontSize = 13.sp)
    }
    internal val semuaAfdelingText: @Composable () -> Unit = {
        Text("Semua Afdeling", fontSize = 13.sp)
    }
    /**
     * The tint is a fixed color literal, not a theme color, so it will not change with dark mode.
     * The icon is identical to kemandoranCheckIcon but is a separate instance.
     */
    internal val filterCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, tint = Color(0xFF00796B))
    }
    internal val semuaKemandoranText: @Composable () -> Unit = {
        Text("Semua Kemandoran", fontSize = 13.sp)
    }
    /**
     * This icon uses the same fixed teal tint as filterCheckIcon, so the selection mark looks the
     * same in both lists.
     */
    internal val kemandoranCheckIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, tint = Color(0xFF00796B))
    }
    /**
     * The bold weight sets Terapkan apart as the apply action, while filterTutupText beside it has
     * no weight set.
     */
    internal val filterTerapkanText: @Composable RowScope.() -> Unit = {
        Text("Terapkan", fontWeight = FontWeight.Bold)
    }
    internal val filterTutupText: @Composable RowScope.() -> Unit = {
        Text("Tutup")
    }
    /**
     * okText and batalText set neither color nor weight, so both take their look from the button
     * that hosts them.
     */
    internal val okText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val batalText: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }
    internal val checkOutTitle: @Composable () -> Unit = {
        Text("Check Out", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    }
    internal val checkOutBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
    }
    /**
     * At 18 dp this chevron is smaller than the default icon size, and it keeps an onSurface tint
     * whatever content color surrounds it.
     */
    internal val checkOutPreviousDateIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, contentDescription = "Prev", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * The same 18 dp size as checkOutPreviousDateIcon keeps the two icons equal in size. The
     * primary tint makes the calendar stand out from the neutral chevron.
     */
    internal val calendarIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CalendarMonth, contentDescription = "Calendar", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }

    // Preview of the local attendance list with sample rows and no-op callbacks
    internal val kehadiranLocalListSample: @Composable () -> Unit = {
        val localContent = listOf(
            mapOf(
                "kode_karyawan" to "24-00001-00001-001", "nama_karyawan" to "Budi Santoso",
                "gang" to "PN011", "no_ancak" to "2A", "id" to 1L, "dirty" to false
            ),
            mapOf(
                "kode_karyawan" to "24-00001-00001-002", "nama_karyawan" to "Siti Aminah",
                "gang" to "PN011", "no_ancak" to "2B", "id" to null, "dirty" to true
            )
        )

        KehadiranLocalListContent(
            localContent, null, false, false, "",
            {}, {}, {}, {}, {}, {}, {},
            1698336000000L, 1698336000000L, "FCBA 01", "AFD A", "PN011", false,
            emptyList(), emptyList(), emptyList(),
            {}, {}, {}, {}, {}, {}, {},
            false, {}
        )
    }

    // Preview of the checkout list with sample rows and no-op callbacks
    internal val checkoutListSample: @Composable () -> Unit = {
        val dummyData = listOf(
            mapOf(
                "kode_karyawan" to "24-00001-00001-001",
                "nama_karyawan" to "Budi Santoso",
                "gang" to "PN011", "no_ancak" to "2A",
                "time_out" to ""
            ),
            mapOf(
                "kode_karyawan" to "24-00001-00001-002",
                "nama_karyawan" to "Siti Aminah",
                "gang" to "PN011", "no_ancak" to "2B",
                "time_out" to "2025-05-20 17:00:00"
            ),
            mapOf(
                "kode_karyawan" to "24-00001-00001-003",
                "nama_karyawan" to "Andi Wijaya",
                "gang" to "PN011", "no_ancak" to "2C",
                "time_out" to ""
            )
        )

        val dummySelected = setOf("24-00001-00001-003")
        AbsensiCheckoutListContent(
            dummyData,
            "2025-05-20",
            "",
            dummySelected,
            {},
            {},
            {},
            {}
        )
    }
}
