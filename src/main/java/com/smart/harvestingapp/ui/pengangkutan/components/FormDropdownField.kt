/*
 * Keeps the menu's open flag as local remembered state, so the caller owns only the selected
 * value. Choosing an item closes the menu and hands the option to onValueChange; the label changes
 * only when the caller passes the new value back through selectedValue.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * A button showing the selected value that opens a menu of the options.
 */
@Composable
fun FormDropdownField(
    options: List<String>,
    selectedValue: String,
    onValueChange: (String) -> Unit
) {
    // Remembered per call site, so each field's open flag is separate and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            // A blank selection shows the first option, or nothing when the list is empty.
            Text(selectedValue.ifBlank { options.firstOrNull().orEmpty() })
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items keep the order of options, and the same text may repeat.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        expanded = false
                        onValueChange(option)
                    }
                )
            }
        }
    }
}
