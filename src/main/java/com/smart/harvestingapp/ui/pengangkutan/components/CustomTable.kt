/*
 * Draws a generic table for a list of any item type: a tinted header row of labels, then either a
 * placeholder message or a list of rows capped at 250 dp that scrolls past that. CustomTable lays
 * out the header and turns each item and its position into a TableRow call, binding the caller's
 * per-item callbacks to that item. TableRow picks which fields to show by checking the item's
 * runtime type, so the caller's headers and columnWeights must list columns in the order the
 * matching branch draws them. Header and rows share padding, spacing, checkbox width and action
 * weight so cells line up under their labels.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.BusinessUnitDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.EmployeeDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.VehicleDto

/**
 * Draws the header and body for data. columnWeights is read at each header's position, so it needs
 * at least as many entries as headers or the lookup throws. Entry 0 belongs to the row-number
 * column, which TableRow always draws first. Passing onToggleSelect adds a checkbox column.
 * isSelected decides each checkbox's state, and every box is unchecked when isSelected is absent.
 * showActions adds a delete column.
 */
@Composable
fun <T> CustomTable(
    headers: List<String>,
    columnWeights: List<Float>,
    data: List<T>,
    showActions: Boolean = false,
    onDelete: ((T) -> Unit)? = null,
    onAddClick: (() -> Unit)? = null,
    onRowClick: ((T) -> Unit)? = null,
    onToggleSelect: ((T) -> Unit)? = null,
    isSelected: ((T) -> Boolean)? = null
) {
    Column {
        // Its horizontal padding and 8 dp spacing match TableRow so each label sits over its
        // column. Only the top corners are rounded, so the header reads as the top edge of the
        // table.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reserves the 24 dp that TableRow's checkbox takes, so the weighted labels start at
            // the same x as the cells below whenever selection is on.
            if (onToggleSelect != null) {
                Spacer(Modifier.width(24.dp))
            }
            // Each label stays on one line and is cut with an ellipsis instead of wrapping, so a
            // long header cannot make the header row taller.
            headers.forEachIndexed { index, header ->
                Text(
                    text = header,
                    modifier = Modifier.weight(columnWeights[index]),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            // Weight 0.15 matches the delete button's weight in TableRow. Weights are relative, so
            // the column gets 0.15 divided by the sum of all weights in the row. With column
            // weights 0.1, 0.45 and 0.45, the action column gets 0.15/1.15, about 13 percent of
            // the width left after spacing and fixed-width children.
            if (showActions) {
                Text(
                    "Aksi",
                    modifier = Modifier.weight(0.15f),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // An empty list shows a centred placeholder instead, so the LazyColumn is only created
        // when there is at least one row.
        if (data.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Belum ada data",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 11.sp
                )
            }
        } else {
            // The 250 dp cap gives the list a finite height bound. A longer list scrolls inside
            // the table instead of growing, and a short list takes only the height its rows need.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 250.dp)
            ) {
                // Rows are built over indices rather than items so each row gets its position. The
                // number shown starts at 1, so three items show 1, 2 and 3. Each callback is bound
                // to data[i] and stays null when the caller passed null, so TableRow can tell
                // which actions exist.
                items(data.indices.toList()) { i ->
                    TableRow(
                        index = i + 1,
                        data = data[i],
                        columnWeights = columnWeights,
                        showActions = showActions,
                        onDelete = onDelete?.let { delete -> { delete(data[i]) } },
                        onClick = onRowClick?.let { click -> { click(data[i]) } },
                        onToggleSelect = onToggleSelect?.let { toggle -> { toggle(data[i]) } },
                        selected = isSelected?.invoke(data[i]) ?: false
                    )
                }
            }
        }
    }
}

/**
 * Draws one data row: an optional checkbox, the row number, the item's own fields and an optional
 * delete button. index is the number shown, already 1-based when CustomTable calls it. Which
 * fields appear depends only on the runtime type of data. The k-th field cell reads
 * columnWeights[k], so columnWeights needs one more entry than the branch has fields, for example
 * five for LocationData.
 */
@Composable
fun <T> TableRow(
    index: Int,
    data: T,
    columnWeights: List<Float>,
    showActions: Boolean = false,
    onDelete: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onToggleSelect: (() -> Unit)? = null,
    selected: Boolean = false
) {
    // The row is clickable only when onClick or onToggleSelect is set. With neither, a tap on the
    // row does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null || onToggleSelect != null) {
                // Selection takes priority over onClick. When both are given, a tap toggles the
                // item and onClick is never called from the row.
                if (onToggleSelect != null) onToggleSelect() else onClick?.invoke()
            }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox ignores the new checked value and just calls onToggleSelect. What it shows
        // comes from selected, so it only changes once the caller's isSelected result changes
        // after the toggle.
        if (onToggleSelect != null) {
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggleSelect() },
                modifier = Modifier.size(24.dp)
            )
        }
        // The number cell always comes first and uses columnWeights[0], lining up with headers[0].
        Text(
            text = index.toString(),
            modifier = Modifier.weight(columnWeights[0]),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        // There is no else branch: an item of any type not listed here shows only its number and,
        // if enabled, the delete button. Branches are checked in order, so the first type the item
        // matches decides its columns.
        when (data) {
            is LocationData -> {
                // LocationData gives four cells in this order: name, code, fcba, pt, using weights
                // 1 to 4.
                Text(
                    text = data.name,
                    modifier = Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.code,
                    modifier = Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.fcba,
                    modifier = Modifier.weight(columnWeights[3]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.pt,
                    modifier = Modifier.weight(columnWeights[4]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            is VehicleData -> {
                // VehicleData gives three cells: code, plateNumber, driver.
                Text(
                    text = data.code,
                    modifier = Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.plateNumber,
                    modifier = Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.driver,
                    modifier = Modifier.weight(columnWeights[3]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            is TkbmData -> {
                // TkbmData gives two cells, nik then name, so its table needs three weights.
                Text(
                    text = data.nik,
                    modifier = Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.name,
                    modifier = Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            is TphDto -> {
                // TphDto fields may be null. Each one falls back to an empty string so the cell
                // keeps its place and later columns stay aligned. The text and modifier are passed
                // by position here.
                Text(
                    data.notph ?: "",
                    Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    data.fcba ?: "",
                    Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    data.fieldcode ?: "",
                    Modifier.weight(columnWeights[3]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    data.afdeling ?: "",
                    Modifier.weight(columnWeights[4]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            is BusinessUnitDto -> {
                // BusinessUnitDto fields may be null and then show as empty text.
                Text(
                    text = data.fcname ?: "",
                    modifier = Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                // The second cell is the fixed text PKS on every business unit row and does not
                // come from the item.
                Text(
                    text = "PKS",
                    modifier = Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.fccode ?: "",
                    modifier = Modifier.weight(columnWeights[3]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.fccompanycode ?: "",
                    modifier = Modifier.weight(columnWeights[4]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            is VehicleDto -> {
                // VehicleDto shows fccode, fcname and registrationno, and any null shows as empty.
                Text(
                    text = data.fccode ?: "",
                    modifier = Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.fcname ?: "",
                    modifier = Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.registrationno ?: "",
                    modifier = Modifier.weight(columnWeights[3]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            is EmployeeDto -> {
                // EmployeeDto shows fccode, fcname and fcba, and any null shows as empty.
                Text(
                    text = data.fccode ?: "",
                    modifier = Modifier.weight(columnWeights[1]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.fcname ?: "",
                    modifier = Modifier.weight(columnWeights[2]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = data.fcba ?: "",
                    modifier = Modifier.weight(columnWeights[3]),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }

        // The button depends only on showActions. If onDelete is null the button still appears,
        // and a tap does nothing because the call is null-safe.
        if (showActions) {
            // Weight 0.15 matches the action header label so the icon sits under it.
            IconButton(
                onClick = { onDelete?.invoke() },
                modifier = Modifier.weight(0.15f).size(24.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Hapus",
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}
