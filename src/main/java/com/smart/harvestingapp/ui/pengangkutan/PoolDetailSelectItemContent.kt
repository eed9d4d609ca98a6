/*
 * Renders one selectable row of a transport list: a checkbox, the item's document number, TPH,
 * block and output, and a quantity field for one document key. The caller owns all shared state
 * and passes in the snapshot map of edited quantities and the snapshot list of selected items. The
 * checkbox and field handlers, ItemCheckToggle and QuantityEditChange, are built from those same
 * collections. The checkbox shows the isSelected flag passed in, not a lookup in selectedItems, so
 * the caller must keep the two consistent. The row is drawn by calling the instance with the
 * enclosing ColumnScope.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.smart.harvestingapp.data.network.PengangkutanDto

/**
 * doc is the key into editedQuantities for this row, and maxVal is handed to the quantity handler
 * along with that map and key.
 */
class PoolDetailSelectItemContent(private val editedQuantities: SnapshotStateMap<String, String>,
                 private val doc: String,
                 private val item: PengangkutanDto,
                 private val maxVal:Int,
                 private val isSelected: Boolean,
                 private val selectedItems: SnapshotStateList<PengangkutanDto>,
) {

    /**
     * As an operator invoke, an instance can be called like a function, for example content(this)
     * inside a Column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            // Style compact
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Area Informasi & Checkbox
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The toggle handler is remembered with item as the only key. A new item
                    // rebuilds it, but a new selectedItems list passed with the same item keeps
                    // the handler built from the earlier list.
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = remember(item) { ItemCheckToggle(selectedItems,item) },
                        colors = CheckboxDefaults.colors(checkedColor = Color(0xFF00695C))
                    )

                    Column(
                        modifier = Modifier.padding(start = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A missing document number is shown as "-" rather than an empty line.
                        Text(item.nodokumen ?: "-", fontSize = 12.sp, fontWeight = FontWeight.Bold)

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // TPH, block and output share one row spaced 12.dp apart, and each
                            // falls back to a placeholder when null.
                            Text(
                                "TPH: ${item.tph ?: "-"}",
                                fontSize = 11.sp
                            )
                            Text("Blok: ${item.fieldcode ?: "-"}", fontSize = 11.sp)
                            // A null output is shown as "0" here, while the quantity field beside
                            // it falls back to "1" for the same case.
                            Text(
                                "Out: ${item.output ?: "0"}",
                                color = Color(0xFF00695C),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Area Nilai Input dengan Auto-Fill
                val currentVal = editedQuantities[doc] ?: item.output ?: "1"
                // The value shown is the edited entry for doc if there is one, else item.output,
                // else "1". With no edit and output "5" it shows "5"; after an edit of "3" it
                // shows "3". With enabled = false the field takes no typing or focus, so only the
                // disabled colours apply, readOnly has no effect, and the remembered onValueChange
                // handler is not reached from user input.
                OutlinedTextField(
                    value = currentVal,
                    onValueChange = remember(maxVal, doc) { QuantityEditChange(maxVal, editedQuantities, doc) },
                    modifier = Modifier
                        .width(85.dp)
                        .height(52.dp)
                        .clickable(enabled = false, onClick = remember { {} }), // Proteksi sentuhan di kolom kanan
                    enabled = false, // Terkunci total
                    readOnly = false,
                    textStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        disabledTextColor = Color.Gray,
                        focusedBorderColor = Color(0xFF00695C),
                        unfocusedBorderColor = Color.Gray,
                        disabledBorderColor = Color.LightGray.copy(alpha = 0.5f)
                    )
                )
            }
        }
    }
}
