package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp

import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData

// Shown while an unfinished SPB draft still exists
@Composable
fun DraftWarningDialog(
    onDismiss: () -> Unit
) {
    // Both an outside tap and the OK button call the same onDismiss, so the caller must hide the
    // dialog there or it stays on screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Konfirmasi", fontWeight = FontWeight.Bold) },
        text = { Text("Masih ada DRAFT yang belum selesai, selesaikan dulu penerbitak SPB nya!") },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("OK")
            }
        }
    )
}

/**
 * TopAppBar is still experimental in Material3 and needs this opt-in to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormPengangkutanTopBar(
    onNavigateBack: () -> Unit
) {
    TopAppBar(
        title = {
            Text(
                "Form Pengangkutan",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                // The auto-mirrored arrow flips direction in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White
                )
            }
        }
    )
}

@Preview
@Composable
private fun FormPengangkutanContentPreview() {
    // MaterialTheme supplies the colors and typography the Material3 components read.
    MaterialTheme {
        // Arguments are positional, so they must follow FormPengangkutanContent's parameter order
        // exactly; adding, removing or reordering a parameter there means updating this list in
        // the same order.
        FormPengangkutanContent(
            {},
            "Langsir",
            {},
            listOf(LocationData("TPH 001", "001", "BA01", "Example Estate")),
            listOf(VehicleData("V001", "B 1234 ABC", "John Doe")),
            {},
            {},
            listOf(TkbmData("1001", "Worker 1")),
            {},
            {},
            {},
            true,
            false,
            {},
            {},
            false,
            {},
            {},
            null,
            null,
            null,
            false,
            {},
            {},
            null,
            null,
            null,
            false,
            {},
            {}
        )
    }
}
