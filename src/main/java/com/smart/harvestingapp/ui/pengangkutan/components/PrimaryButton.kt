/*
 * Wraps a Material3 Button in the same teal used by the SPB top bar and ModernCard icons. Text,
 * click handler, modifier and enabled are passed straight through.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Only the container colour is set; other colours keep the theme defaults.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00796B))
    ) {
        Text(text)
    }
}
