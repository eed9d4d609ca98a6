/*
 * Builds a compact Compose table of PengangkutanDto records: a teal header row, one clickable data
 * row per record, and a shared cell composable that both rows use. The header and data rows must
 * pass the same sequence of fixed widths (20, 24, 24, 36 dp) and weights (2, 0.7, 0.8) so their
 * columns line up. The data row replaces null DTO fields with fallback text and maps the status
 * string to an icon and tint. The previews render each piece inside HarvestingAppTheme.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme

@Composable
fun PengangkutanTableHeaderRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF00796B))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each cell here pairs with the cell in the same position in PengangkutanTableDataRow, so
        // a width or weight changed in only one row breaks the column alignment.
        PengangkutanTableCell(text = "No", width = 20.dp, color = Color.White, isHeader = true)
        // Weighted cells split whatever width the fixed cells and spacing leave over. The weights
        // total 3.5, so No Dok gets 2/3.5, or about 57 percent, of that remainder.
        PengangkutanTableCell(text = "No Dok", width = null, weight = 2f, color = Color.White, isHeader = true)
        PengangkutanTableCell(text = "TPH/Pool", width = null, weight = 0.7f, color = Color.White, isHeader = true, maxLines = 2, lineHeight = 11.sp)
        PengangkutanTableCell(text = "VH Code", width = null, weight = 0.8f, color = Color.White, isHeader = true, maxLines = 2, lineHeight = 11.sp)
        PengangkutanTableCell(text = "Jjg", width = 24.dp, color = Color.White, isHeader = true, alignEnd = true)
        PengangkutanTableCell(text = "Brd", width = 24.dp, color = Color.White, isHeader = true, alignEnd = true)
        // This 36 dp matches the Box that holds the status icon in the data row.
        PengangkutanTableCell(text = "Sync", width = 36.dp, color = Color.White, isHeader = true, alignCenter = true)
    }
}

@Composable
fun PengangkutanTableDataRow(
    no: Int,
    item: PengangkutanDto,
    isStriped: Boolean,
    onClick: () -> Unit
) {
    // The caller decides the striping; the row does not derive it from no.
    val rowBg = if (isStriped) Color(0xFFF1F5F9) else Color.White

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        PengangkutanTableCell(text = no.toString(), width = 20.dp, color = Color(0xFF1F2937))
        // The document number falls back from nopengangkutan to nodokumen and then to a dash.
        PengangkutanTableCell(text = item.nopengangkutan ?: item.nodokumen ?: "-", width = null, weight = 2f, color = Color(0xFF1F2937))
        PengangkutanTableCell(text = item.tph ?: "-", width = null, weight = 0.7f, color = Color(0xFF1F2937), maxLines = 2, lineHeight = 11.sp)
        PengangkutanTableCell(text = item.kode_kendaraan ?: "-", width = null, weight = 0.8f, color = Color(0xFF1F2937), maxLines = 2, lineHeight = 11.sp)
        // Counts arrive as strings, and a null count shows "0" rather than a dash.
        PengangkutanTableCell(text = item.totaljanjang ?: "0", width = 24.dp, color = Color(0xFF1F2937), alignEnd = true)
        PengangkutanTableCell(text = item.output ?: "0", width = 24.dp, color = Color(0xFF1F2937), alignEnd = true)

        // Sync status icon
        Box(modifier = Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            // Uppercasing makes the match case-insensitive, and a null status becomes an empty
            // string.
            val status = item.status_pengangkutan?.uppercase() ?: ""
            // For example, "Pending" becomes "PENDING" and gets the orange Edit icon. Any value
            // not listed, including the empty string, falls through to the grey CloudDone icon.
            val (icon, color) = when (status) {
                "SELESAI", "OK" -> Icons.Default.CheckCircle to Color(0xFF2E7D32)
                "VOID", "CANCEL" -> Icons.Default.Cancel to Color(0xFFD32F2F)
                "PENDING", "DRAFT" -> Icons.Default.Edit to Color(0xFFEF6C00)
                else -> Icons.Default.CloudDone to Color(0xFF64748B)
            }
            // The uppercased status is used as the accessibility label, so it is empty when the
            // status is null.
            Icon(
                icon,
                contentDescription = status,
                modifier = Modifier.size(18.dp),
                tint = color
            )
        }
    }
}

/**
 * A Row-scoped text cell that sizes itself by weight or by fixed width and applies the header and
 * alignment styling.
 */
@Composable
fun RowScope.PengangkutanTableCell(
    text: String,
    width: Dp?,
    color: Color,
    isHeader: Boolean = false,
    alignEnd: Boolean = false,
    alignCenter: Boolean = false,
    weight: Float? = null,
    fontSize: androidx.compose.ui.unit.TextUnit = 10.sp,
    maxLines: Int = 1,
    lineHeight: androidx.compose.ui.unit.TextUnit = androidx.compose.ui.unit.TextUnit.Unspecified
) {
    // The weight wins when both a weight and a width are given. With neither, the text takes its
    // natural width. Modifier.weight is only available inside RowScope, which is why this function
    // has that receiver.
    val modifier = when {
        weight != null -> Modifier.weight(weight)
        width != null -> Modifier.width(width)
        else -> Modifier
    }
    // alignCenter takes precedence over alignEnd when both are true.
    val horizontalArrangement = when {
        alignCenter -> TextAlign.Center
        alignEnd -> TextAlign.End
        else -> TextAlign.Start
    }

    // Single-line cells end with an ellipsis, while multi-line cells are clipped once they reach
    // maxLines.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
        textAlign = horizontalArrangement,
        overflow = if (maxLines == 1) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = maxLines,
        lineHeight = lineHeight
    )
}

@Preview(showBackground = true)
@Composable
fun PengangkutanTableHeaderRowPreview() {
    HarvestingAppTheme {
        PengangkutanTableHeaderRow()
    }
}

@Preview(showBackground = true)
@Composable
fun PengangkutanTableDataRowPreview() {
    // The leading arguments are positional and follow the constructor's parameter order. The
    // status "Pending" shows the orange Edit icon in the preview.
    val sampleItem = PengangkutanDto(
        1L,
        "TRK-001/2024",
        null,
        "DOC-001/2024",
        "2024-01-27",
        "KR001",
        "Kerani 1",
        "DRV001",
        "Driver 1",
        "TK001",
        "TKBM 1",
        type_pengangkutan = 1,
        kode_kendaraan = "KB001",
        nama_kendaraan = "Truk",
        fcba = "FCBA01",
        pabrik_tujuan = "PKS-01",
        afdeling = "A",
        totaljanjang = "100",
        output = "100",
        janjangnormal = "90",
        etd = null,
        flag = "Draft",
        status_pengangkutan = "Pending",
        tph = "TPH 01"
    )
    HarvestingAppTheme {
        PengangkutanTableDataRow(
            no = 1,
            item = sampleItem,
            isStriped = false,
            onClick = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PengangkutanTableCellPreview() {
    HarvestingAppTheme {
        // The four cells have equal weights, so each gets a quarter of the row width that remains
        // after three 8 dp gaps and the padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
        ) {
            PengangkutanTableCell(text = "Header", width = null, color = Color.Black, weight = 1f, isHeader = true)
            PengangkutanTableCell(text = "Data 1", width = null, color = Color.Black, weight = 1f, isHeader = false)
            PengangkutanTableCell(text = "Data 2", width = null, color = Color.Black, weight = 1f, isHeader = false)
            PengangkutanTableCell(text = "Data 3", width = null, color = Color.Black, weight = 1f, isHeader = false)
        }
    }
}
