/*
 * Shows the pick-or-enter dialogs for the pengangkutan screen, each built on the shared
 * AddDataDialog shell: a Card in a Dialog with a title, content supplied by the caller, and a
 * Batal/Simpan button row. The table pickers hide Simpan and report a choice the moment a
 * CustomTable row is tapped, so a row tap acts as the confirmation. Search text and TKBM selection
 * live with the caller and flow back in as parameters. Apart from the fctype filter for PKS units,
 * lists are displayed exactly as passed, so any search filtering must happen before they arrive.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.BusinessUnitDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.EmployeeDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.VehicleDto
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme

/**
 * selectedType chooses one of three layouts: "Langsir" shows a TPH table, "Langsung" shows a table
 * of business units, and any other value, including the default empty string, shows a manual entry
 * form.
 */
@Composable
fun AddLocationDialog(
    selectedType: String = "",
    onDismiss: () -> Unit,
    onConfirm: (LocationData) -> Unit,
    tphList: List<TphDto> = emptyList(),
    businessUnits: List<BusinessUnitDto> = emptyList(),
    searchQueryKebun: String = "",
    onSearchKebunChange: (String) -> Unit = {},
    searchQueryTph: String = "",
    onSearchTphChange: (String) -> Unit = {}
) {
    when (selectedType) {
        "Langsir" -> {
            // The confirm lambda is empty and its button is hidden, so onConfirm runs only from
            // onRowClick. Setting usePlatformDefaultWidth to false lifts the platform's default
            // width limit so the wide table has room.
            AddDataDialog(
                title = "Pilih Lokasi TPH",
                onDismiss = onDismiss,
                onConfirm = { },
                showConfirmButton = false,
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                // Filter row for Kebun dan TPH khusus
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The field is controlled: it shows searchQueryKebun as passed in. With the
                    // default no-op callback, typing never changes the text until the caller
                    // stores the new value and recomposes.
                    OutlinedTextField(
                        value = searchQueryKebun,
                        onValueChange = onSearchKebunChange,
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                        label = { Text("Cari Kebun", fontSize = 12.sp) },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        shape = RoundedCornerShape(8.dp)
                    )
                    OutlinedTextField(
                        value = searchQueryTph,
                        onValueChange = onSearchTphChange,
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                        label = { Text("Cari TPH", fontSize = 12.sp) },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        shape = RoundedCornerShape(8.dp)
                    )
                }

                // headers and columnWeights are matched by position, five of each; the weights
                // 0.1+0.2+0.25+0.25+0.2 add up to 1.0. A tapped row becomes LocationData(notph,
                // fieldcode, fcba, ""), with every null turned into "".
                CustomTable(
                    headers = listOf("No", "No TPH", "FCBA", "Blok", "Afdeling"),
                    columnWeights = listOf(0.1f, 0.2f, 0.25f, 0.25f, 0.2f),
                    data = tphList,
                    onRowClick = { tph ->
                        onConfirm(LocationData(tph.notph ?: "", tph.fieldcode ?: "", tph.fcba ?: "", ""))
                    }
                )
            }
        }
        "Langsung" -> {
            // Only units whose fctype is exactly "M" remain; null or any other value is dropped.
            // The filter runs again on every recomposition.
            val filteredBU = businessUnits.filter { it.fctype == "M" }
            AddDataDialog(
                title = "Pilih Lokasi PKS",
                onDismiss = onDismiss,
                onConfirm = { },
                showConfirmButton = false,
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                // The weights 0.1+0.3+0.2+0.2+0.2 add up to 1.0. The second LocationData argument
                // is always the literal "PKS", and fccompanycode goes in the fourth position.
                CustomTable(
                    headers = listOf("No", "Lokasi", "Kode", "FCBA", "PT"),
                    columnWeights = listOf(0.1f, 0.3f, 0.2f, 0.2f, 0.2f),
                    data = filteredBU,
                    onRowClick = { bu ->
                        onConfirm(LocationData(bu.fcname ?: "", "PKS", bu.fccode ?: "", bu.fccompanycode ?: ""))
                    }
                )
            }
        }
        else -> {
            // remember keeps typed text across recompositions only while this else branch stays in
            // the composition; switching selectedType to another layout throws the values away.
            var nama by remember { mutableStateOf("") }
            var kode by remember { mutableStateOf("") }
            var fcba by remember { mutableStateOf("") }
            
            // Simpan does something only when all three fields are non-blank; whitespace-only
            // input counts as blank. Otherwise nothing is sent and the dialog stays open, since
            // closing it is up to the caller. The third argument is always "", and fcba goes
            // fourth.
            AddDataDialog(
                title = "Tambah Lokasi",
                onDismiss = onDismiss,
                onConfirm = { 
                    if (nama.isNotBlank() && kode.isNotBlank() && fcba.isNotBlank()) {
                        onConfirm(LocationData(nama, kode, "", fcba))
                    }
                }
            ) {
                OutlinedTextField(
                    value = nama, onValueChange = { nama = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nama Lokasi") },
                    shape = RoundedCornerShape(8.dp)
                )
                 OutlinedTextField(
                    value = kode, onValueChange = { kode = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kode Lokasi") },
                    shape = RoundedCornerShape(8.dp)
                )
                 // The value typed under the "PT" label is passed as the fourth LocationData
                 // argument, the same position that holds fccompanycode in the "Langsung" branch.
                 OutlinedTextField(
                    value = fcba, onValueChange = { fcba = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PT") },
                    shape = RoundedCornerShape(8.dp)
                )
            }
        }
    }
}

/**
 * Single-choice vehicle picker. A tapped row becomes VehicleData(fccode, registrationno, ""), with
 * nulls turned into "". The column weights 0.1+0.25+0.4+0.25 add up to 1.0.
 */
@Composable
fun AddVehicleDialog(
    onDismiss: () -> Unit,
    onConfirm: (VehicleData) -> Unit,
    vehicleList: List<VehicleDto> = emptyList(),
    searchQuery: String = "",
    onSearchChange: (String) -> Unit = {}
) {
    AddDataDialog(
        title = "Pilih Data Kendaraan",
        onDismiss = onDismiss,
        onConfirm = {},
        showConfirmButton = false,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Controlled search box: the caller must store the new text and pass it back as
        // searchQuery. vehicleList is shown unfiltered, so the caller narrows it according to the
        // query.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
            label = { Text("Cari Kendaraan", fontSize = 12.sp) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            shape = RoundedCornerShape(8.dp)
        )
        CustomTable(
            headers = listOf("No", "Kode", "Nama", "No. Polisi"),
            columnWeights = listOf(0.1f, 0.25f, 0.4f, 0.25f),
            data = vehicleList,
            onRowClick = { vehicle ->
                onConfirm(VehicleData(vehicle.fccode ?: "", vehicle.registrationno ?: "", ""))
            }
        )
    }
}

/**
 * Unlike the other pickers, this one passes the whole EmployeeDto the caller chose, instead of
 * copying fields into a smaller data class.
 */
@Composable
fun AddDriverDialog(
    onDismiss: () -> Unit,
    onConfirm: (EmployeeDto) -> Unit,
    driverList: List<EmployeeDto> = emptyList(),
    searchQuery: String = "",
    onSearchChange: (String) -> Unit = {}
) {
    AddDataDialog(
        title = "Pilih Data Supir/Operator",
        onDismiss = onDismiss,
        onConfirm = {},
        showConfirmButton = false,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
            label = { Text("Cari Supir/Operator", fontSize = 12.sp) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            shape = RoundedCornerShape(8.dp)
        )
        // The weights 0.1+0.3+0.4+0.2 add up to 1.0; the same layout is reused in the TKBM dialog.
        CustomTable(
            headers = listOf("No", "NIK", "Nama", "FCBA"),
            columnWeights = listOf(0.1f, 0.3f, 0.4f, 0.2f),
            data = driverList,
            onRowClick = { driver -> onConfirm(driver) } // Pass full DTO
        )
    }
}

/**
 * Multi-select picker. The checked state belongs to the caller, which is asked through isSelected
 * and updated through onToggleSelect. With the default isSelected, which always returns false, no
 * row ever shows as checked. onConfirm takes no argument, so the caller reads its own selection.
 */
@Composable
fun AddTkbmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    tkbmList: List<EmployeeDto> = emptyList(),
    onToggleSelect: (EmployeeDto) -> Unit = {},
    isSelected: (EmployeeDto) -> Boolean = { false }
) {
    // This is the only table picker that shows Simpan, because choosing several rows needs a
    // separate step to finish.
    AddDataDialog(
        title = "Pilih Data TKBM",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        showConfirmButton = true,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
         // No onRowClick is given here, so a row tap only toggles that row's selection and does
         // not confirm.
         CustomTable(
            headers = listOf("No", "NIK", "Nama", "FCBA"),
            columnWeights = listOf(0.1f, 0.3f, 0.4f, 0.2f),
            data = tkbmList,
            onToggleSelect = onToggleSelect, // Pass DTO for checkbox toggle
            isSelected = isSelected
        )
    }
}

/**
 * Shared shell for every dialog above. It does not track its own visibility; it stays on screen
 * until the caller stops composing it, usually from within onDismiss or onConfirm.
 */
@Composable
fun AddDataDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    showConfirmButton: Boolean = true,
    properties: DialogProperties = DialogProperties(),
    content: @Composable ColumnScope.() -> Unit
) {
    // Only usePlatformDefaultWidth is ever changed by callers here, so the Dialog keeps its
    // default dismissal behaviour, where a back press or a tap outside calls onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = properties
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                
                // Konten khusus dialog (form atau tabel)
                content()
                
                // Baris tombol di bagian bawah kartu
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Batal calls the same onDismiss as the Dialog's own dismiss request, so both
                    // ways out are handled by one caller path.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        Text("Batal")
                    }
                    // When this is false, Batal is the only child with weight 1f and stretches
                    // across the whole row.
                    if (showConfirmButton) {
                        Button(
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            ),
                            contentPadding = PaddingValues(vertical = 8.dp)
                        ) {
                            Text("Simpan")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Previews the "Langsir" layout with the default empty TPH list and empty search strings, so the
 * table has no rows and row taps cannot be exercised.
 */
@Preview(showBackground = true)
@Composable
fun AddLocationDialogPreview() {
    HarvestingAppTheme {
        AddLocationDialog(
            selectedType = "Langsir",
            onDismiss = {},
            onConfirm = {}
        )
    }
}
