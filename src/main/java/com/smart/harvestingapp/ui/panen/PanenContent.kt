/*
 * Shows one day's harvest records as a filtered, searchable table with a header card of totals,
 * date navigation and a sync button. PanenContent narrows the incoming list by the user's level
 * and employee id, then by the typed search text and the selected status, and sorts the result.
 * Both the header totals and the rows are built from that single filtered list. The sticky column
 * header and every row share one horizontal ScrollState, so their columns move together. PanenRow
 * picks each row's status text from the sync set, the row's own fields and the report rows.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme

/**
 * Builds the LazyColumn key for a row. The list index is always appended, so two rows with the
 * same id or the same identity fields still get distinct keys. A row whose position changes gets a
 * new key. Example: id 7 at index 3 gives "id:7|idx:3".
 */
private fun panenRowKey(index: Int, it: HarvestingDto): String {
    val baseId = it.id?.takeIf { v -> v > 0 }?.toString()
    // A null or non-positive id falls through to the identity fields below.
    if (!baseId.isNullOrBlank()) return "id:$baseId|idx:$index"

    // Fallback stable-ish identity if server id is missing/zero.
    val identity = listOf(
        it.nodokumen,
        it.kode_karyawan,
        it.tanggal,
        it.tph,
        it.fieldcode,
        it.noancak
    ).joinToString("|") { v -> v?.trim().orEmpty() }

    // Null fields become empty segments. Example for id 0 at index 0:
    // "row:DOC-001|K001|2023-10-27|TPH 001|FCBA 01|AFD A|idx:0".
    return "row:$identity|idx:$index"
}

/**
 * stickyHeader below is experimental foundation API, which is why the opt-in is needed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PanenContent(
    isLoading: Boolean,
    error: String?,
    list: List<HarvestingDto>,
    isReportLoaded: Boolean,
    syncedDocs: Set<String>,
    reportRows: List<Map<String, Any?>> = emptyList(),
    currentIdKaryawan: String = "",
    onCheckPanen: () -> Unit,
    dateLabel: String,
    scopeLabel: String,
    onDateClick: () -> Unit,
    onPrevDate: () -> Unit,
    onNextDate: () -> Unit,
    canGoNextDate: Boolean,
    selectedStatus: String,
    onRowClick: (HarvestingDto) -> Unit = {},
    currentLevel: String = "",
    isSyncing: Boolean = false,
    onOpenFilter: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // Widths below 360dp count as small and 600dp or more as tablet; a 411dp phone is neither, so
    // it gets 12dp spacing, 16dp padding and a 15sp date.
    val isSmallScreen = configuration.screenWidthDp < 360
    val isTablet = configuration.screenWidthDp >= 600
    val spacing = if (isSmallScreen) 8.dp else 12.dp
    val horizontalPadding = if (isSmallScreen) 12.dp else 16.dp

    // Passed to the column header and to every data row, so scrolling any one of them horizontally
    // scrolls all of them.
    val sharedScrollState = rememberScrollState()

    // The search text lives only in this composition and is not passed to the caller; it starts
    // empty whenever this screen is freshly composed.
    var searchQuery by remember { mutableStateOf("") }

    // Every input the filter reads is a remember key, so the list is rebuilt whenever the data,
    // query, level, employee id or status changes.
    val filteredList by remember(list, searchQuery, currentLevel, currentIdKaryawan, selectedStatus) {
        derivedStateOf {
            val upperLevel = currentLevel.uppercase()
            // Management levels (or an unknown level) see every row; others only their own.
            val isManagement = upperLevel.isBlank() ||
                upperLevel in listOf("KRP", "KRT", "AST", "MGR", "KSI", "ADM", "MD1", "MDP") ||
                upperLevel.contains("PANEN") || upperLevel.contains("TRANS")

            // A non-management user with a blank employee id still sees every row. Otherwise the
            // match trims both sides and ignores case, and a row with a null kode_karyawan never
            // matches.
            val roleFiltered = if (isManagement || currentIdKaryawan.isBlank()) {
                list
            } else {
                list.filter { it.kode_karyawan?.trim().equals(currentIdKaryawan.trim(), ignoreCase = true) }
            }

            // Shortcut: with no query and status "Semua", the role-filtered list is used
            // unchanged.
            val sessionFiltering = if (searchQuery.isBlank() && selectedStatus == "Semua") {
                roleFiltered
            } else {
                // A null field never matches; any one of name, TPH or document number containing
                // the query is enough.
                roleFiltered.filter { item ->
                    val matchesSearch = searchQuery.isBlank() || 
                        item.nama_karyawan?.contains(searchQuery, ignoreCase = true) == true ||
                        item.tph?.contains(searchQuery, ignoreCase = true) == true ||
                        item.nodokumen?.contains(searchQuery, ignoreCase = true) == true

                    // Any status not named here, including "Semua", lets every row through.
                    val matchesStatus = when (selectedStatus) {
                        "Selesai" -> {
                            // Uppercased first, so "baru" and "BARU" are treated the same; a null
                            // status becomes empty.
                            val statusTph = item.status_tph?.uppercase() ?: ""
                            // A "-" in no_spb counts as no SPB at all.
                            val hasSpb = !item.no_spb.isNullOrBlank() && item.no_spb != "-"
                            
                            // Example: status "BARU" with no_spb "-" is pending, but with a real
                            // SPB number it is not pending and can show as Selesai.
                            val isActuallyPending = statusTph == "BELUM" || statusTph.contains("BELUM") || 
                                                    statusTph == "PENDING" || statusTph == "DRAFT" || 
                                                    (!hasSpb && (statusTph == "" || statusTph == "BARU"))
                                                    
                            // Also removes mismatch rows and rows whose harvest status is Draft in
                            // any letter case.
                            !isActuallyPending && statusTph != "SELISIH" && !item.status_harvesting.equals("Draft", ignoreCase = true)
                        }
                        "Selisih" -> item.status_tph == "SELISIH"
                        "Draft" -> item.status_harvesting.equals("Draft", ignoreCase = true)
                        "Belum Diangkut" -> {
                            val statusTph = item.status_tph?.uppercase() ?: ""
                            val hasSpb = !item.no_spb.isNullOrBlank() && item.no_spb != "-"
                            // The same pending test as in the Selesai branch, here used to keep
                            // those rows rather than drop them.
                            statusTph == "BELUM" || statusTph.contains("BELUM") || 
                            statusTph == "PENDING" || statusTph == "DRAFT" || 
                            (!hasSpb && (statusTph == "" || statusTph == "BARU"))
                        }
                        else -> true
                    }
                    matchesSearch && matchesStatus
                }
            }
            // Newest id first, with null ids sorted last; ties fall to tanggal and then nodokumen,
            // both compared as plain text in descending order.
            sessionFiltering.sortedWith(
                compareByDescending<HarvestingDto> { it.id }
                    .thenByDescending { it.tanggal }
                    .thenByDescending { it.nodokumen }
            )
        }
    }

    val totals by remember(filteredList) {
        derivedStateOf {
            // Each value is parsed as a decimal and truncated, so "15.7" counts as 15. Null or
            // non-numeric text counts as 0. Totals cover only the filtered rows.
            val totalOutput = filteredList.sumOf { it.output?.toDoubleOrNull()?.toInt() ?: 0 }
            val totalBrondol = filteredList.sumOf { it.brondol?.toDoubleOrNull()?.toInt() ?: 0 }
            // first is the janjang total and second the brondol total, in the order
            // CompactHeaderCard reads them.
            totalOutput to totalBrondol
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Item order: header card, search bar and scope pills, optional error, pinned table
        // header, rows or empty placeholder, then a bottom spacer.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            item {
                CompactHeaderCard(
                    dateLabel = dateLabel,
                    onDateClick = onDateClick,
                    onPrevDate = onPrevDate,
                    onNextDate = onNextDate,
                    canGoNextDate = canGoNextDate,
                    totalOutput = totals.first,
                    totalBrondol = totals.second,
                    rowCount = filteredList.size,
                    isSmallScreen = isSmallScreen,
                    isTablet = isTablet,
                    onCheckPanen = onCheckPanen,
                    isCheckEnabled = !isLoading,
                    isSyncing = isSyncing
                )

                Spacer(modifier = Modifier.height(spacing))
            }

            item {
                SearchAndFilterBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    onOpenFilter = onOpenFilter
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Example: "FCBA 01 | AFD A" gives two pills. Blank segments are dropped, so an
                // empty label gives no pills at all.
                val scopeParts = remember(scopeLabel) {
                    scopeLabel.split("|").map { it.trim() }.filter { it.isNotBlank() }
                }
                ScopePillsRow(parts = scopeParts)
                
                if (isLoading && filteredList.isNotEmpty()) {
                    // Refreshing with rows already shown: no extra gap
                } else {
                    Spacer(modifier = Modifier.height(0.dp))
                }
                
                Spacer(modifier = Modifier.height(spacing))
            }

            // The error card is added only when an error message is present, and it sits above the
            // table.
            error?.let {
                item {
                    CompactErrorCard(message = it)
                    Spacer(modifier = Modifier.height(spacing))
                }
            }

            // The progress bar and column titles stay pinned at the top while the rows scroll
            // under them.
            stickyHeader {
                Column {
                    if (isLoading) {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(3.dp),
                            color = Color(0xFF10B981),
                            trackColor = Color(0xFFE5E7EB)
                        )
                    }
                    // Rounded only at the top, so this header and the last row's rounded bottom
                    // frame the table as one card.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp),
                        color = Color.White
                    ) {
                        PanenTableHeaderRow(sharedScrollState = sharedScrollState)
                    }
                }
            }

            // The empty placeholder takes the bottom rounding in place of a last row.
            if (filteredList.isEmpty()) {
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp),
                        color = Color.White
                    ) {
                        PanenTableEmptyRow(
                            sharedScrollState = sharedScrollState
                        )
                    }
                }
            } else {
                itemsIndexed(
                    items = filteredList,
                    key = { index, item -> panenRowKey(index, item) }
                ) { index, item ->
                    PanenRow(
                        item = item,
                        isLast = index == filteredList.lastIndex,
                        sharedScrollState = sharedScrollState,
                        isReportLoaded = isReportLoaded,
                        isSynced = syncedDocs.contains(item.nodokumen?.trim().orEmpty()),
                        reportRows = reportRows,
                        onRowClick = onRowClick
                    )
                }
            }

            // Leaves clear space after the last row so it can be scrolled up off the screen's
            // bottom edge.
            item { Spacer(modifier = Modifier.height(96.dp)) }
        }
    }
}

@Composable
private fun ScopePillsRow(parts: List<String>) {
    // Nothing is drawn, not even an empty row, when there are no parts.
    if (parts.isEmpty()) return
    val scroll = rememberScrollState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each part becomes one single-line pill; when the pills are too wide, the row scrolls
        // sideways on its own state, not the table's.
        parts.forEach { label ->
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant
                )
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PanenContentPreview() {
    // Level KRP counts as management and the status is "Semua", so both rows show; sorted by id,
    // DOC-002 comes first. Its status reads "Belum Sync" because only DOC-001 is synced. The
    // header shows Doket 2, Janjang 35 and Brondol 15.
    val sampleHarvestList = listOf(
        HarvestingDto(id = 1L, nodokumen = "DOC-001", tanggal = "2023-10-27", kode_karyawan = "K001", nama_karyawan = "Pemanen 1", fieldcode = "FCBA 01", noancak = "AFD A", tph = "TPH 001", fcba = "FCBA 01", afdeling = "AFD A", output = "15", brondol = "5", status_harvesting = "Selesai", status_tph = "SELLESAI"),
        HarvestingDto(id = 2L, nodokumen = "DOC-002", tanggal = "2023-10-27", kode_karyawan = "K002", nama_karyawan = "Pemanen 2", fieldcode = "FCBA 01", noancak = "AFD A", tph = "TPH 002", fcba = "FCBA 01", afdeling = "AFD A", output = "20", brondol = "10", status_harvesting = "Draft", status_tph = "BELUM")
    )

    HarvestingAppTheme {
        PanenContent(
            isLoading = false,
            error = null,
            list = sampleHarvestList,
            isReportLoaded = true,
            syncedDocs = setOf("DOC-001"),
            reportRows = emptyList(),
            currentIdKaryawan = "",
            onCheckPanen = {},
            dateLabel = "Kamis, 27 Okt 2023",
            scopeLabel = "FCBA 01 | AFD A",
            onDateClick = {},
            onPrevDate = {},
            onNextDate = {},
            canGoNextDate = false,
            selectedStatus = "Semua",
            onRowClick = {},
            currentLevel = "KRP",
            isSyncing = false,
            onOpenFilter = {}
        )
    }
}

@Composable
private fun CompactHeaderCard(
    dateLabel: String,
    onDateClick: () -> Unit,
    onPrevDate: () -> Unit,
    onNextDate: () -> Unit,
    canGoNextDate: Boolean,
    totalOutput: Int,
    totalBrondol: Int,
    rowCount: Int,
    isSmallScreen: Boolean,
    isTablet: Boolean,
    onCheckPanen: () -> Unit,
    isCheckEnabled: Boolean,
    isSyncing: Boolean
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(if (isSmallScreen) 8.dp else 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Going back a day is always allowed; only the forward arrow depends on
                // canGoNextDate.
                IconButton(onClick = onPrevDate) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Tanggal sebelumnya")
                }
                Text(
                    text = dateLabel,
                    modifier = Modifier.weight(1f).clickable(onClick = onDateClick),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = if (isTablet) 18.sp else 15.sp
                )
                IconButton(onClick = onNextDate, enabled = canGoNextDate) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Tanggal berikutnya")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Doket: $rowCount", fontSize = 13.sp)
                Text("Janjang: $totalOutput", fontSize = 13.sp)
                Text("Brondol: $totalBrondol", fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // While syncing, the button is disabled and its label switches to "Sinkron...".
                Button(onClick = onCheckPanen, enabled = isCheckEnabled && !isSyncing) {
                    Text(if (isSyncing) "Sinkron..." else "Cek Panen")
                }
            }
        }
    }
}

@Composable
private fun SearchAndFilterBar(query: String, onQueryChange: (String) -> Unit, onOpenFilter: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Cari nama, TPH atau dokumen") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )
        IconButton(onClick = onOpenFilter) { Icon(Icons.Default.FilterList, contentDescription = "Filter") }
    }
}

@Composable
private fun CompactErrorCard(message: String) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFFEE2E2)) {
        Text(message, modifier = Modifier.padding(12.dp), color = Color(0xFF991B1B), fontSize = 13.sp)
    }
}

/**
 * Header label and fixed width in dp for each table column. They add up to 720dp plus 24dp of
 * padding, wider than most phones, hence the horizontal scroll.
 */
private val panenColumns = listOf(
    "No. Dokumen" to 190, "Pemanen" to 150, "TPH" to 60, "Blok" to 70, "Janjang" to 70, "Brondol" to 70, "Status" to 110
)

@Composable
private fun PanenCells(values: List<String>, sharedScrollState: ScrollState, bold: Boolean) {
    // Every row scrolls on the same state, so a given offset lines up the same columns in the
    // header and in every row.
    Row(Modifier.horizontalScroll(sharedScrollState).padding(horizontal = 12.dp, vertical = 10.dp)) {
        values.forEachIndexed { i, v ->
            Text(
                text = v,
                modifier = Modifier.width(panenColumns[i].second.dp),
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                fontSize = 12.sp,
                maxLines = 2
            )
        }
    }
}

@Composable
private fun PanenTableHeaderRow(sharedScrollState: ScrollState) {
    PanenCells(panenColumns.map { it.first }, sharedScrollState, bold = true)
}

@Composable
private fun PanenTableEmptyRow(sharedScrollState: ScrollState) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("Belum ada data panen", color = Color(0xFF6B7280), fontSize = 13.sp)
    }
}

/**
 * Status: a row not yet on the server reads "Belum Sync"; otherwise the transport status once the
 * report is loaded (from the row, or its report row), else the harvest status.
 */
@Composable
private fun PanenRow(
    item: HarvestingDto,
    isLast: Boolean,
    sharedScrollState: ScrollState,
    isReportLoaded: Boolean,
    isSynced: Boolean,
    reportRows: List<Map<String, Any?>>,
    onRowClick: (HarvestingDto) -> Unit
) {
    // Scans every report row each time a row is composed; the first whose PanenLocalStore key
    // equals the normalized document number supplies the status.
    val reportStatus = reportRows.firstOrNull {
        PanenLocalStore.extractNodokumenOrIdInStore(it) == PanenLocalStore.normalizeDoc(item.nodokumen)
    }?.get("status")?.toString()
    val status = when {
        !isSynced -> "Belum Sync"
        // The report status is used only when both status_tph and status_upper are null.
        isReportLoaded -> item.status_tph ?: item.status_upper ?: reportStatus ?: item.status_harvesting.orEmpty()
        else -> item.status_harvesting.orEmpty()
    }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onRowClick(item) },
        shape = if (isLast) RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp) else RoundedCornerShape(0.dp),
        color = Color.White
    ) {
        Column {
            // A divider above each row separates it from the header or from the row before it.
            HorizontalDivider(color = Color(0xFFE5E7EB))
            PanenCells(
                listOf(
                    item.nodokumen.orEmpty(), item.nama_karyawan ?: item.kode_karyawan.orEmpty(), item.tph.orEmpty(),
                    item.fieldcode.orEmpty(), item.output.orEmpty(), item.brondol.orEmpty(), status
                ),
                sharedScrollState,
                bold = false
            )
        }
    }
}
