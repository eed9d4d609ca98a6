/*
 * Lays out a header row above the caller's content inside a padded column. The header holds a
 * tinted icon, the title stretched over the free width, any caller header content and then the
 * optional action button. ActionButton supplies that button's icon, text and onClick.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A white card with an icon + title header, optional header content and an optional action button.
 */
@Composable
fun ModernCard(
    title: String,
    headerIcon: ImageVector,
    actionButton: ActionButton? = null,
    headerActionContent: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(headerIcon, contentDescription = null, tint = Color(0xFF00796B))
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the title all spare width, which pushes the header content and
                // the action button to the end.
                Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                headerActionContent()
                // The button is added only when actionButton is non-null.
                actionButton?.let { b ->
                    TextButton(onClick = b.onClick) {
                        Icon(b.icon, contentDescription = null)
                        Text(b.text)
                    }
                }
            }
            // The caller's content goes below the header in the same padded column, in
            // ColumnScope.
            content()
        }
    }
}
