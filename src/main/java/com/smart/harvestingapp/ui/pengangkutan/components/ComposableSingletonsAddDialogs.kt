/*
 * Holds ready-made composable lambdas as fields of one object, so each lambda is created once when
 * the object initializes and every read returns that same instance. The fields supply search
 * labels and icons, location field labels, button texts and one sample dialog. Search labels set
 * 12.sp, while button texts set 14.sp.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.smart.harvestingapp.data.network.TphDto

/**
 * Cached composable lambdas (labels, placeholders, search icons and button texts)
 * used by the add dialogs.
 */
internal object ComposableSingletonsAddDialogsKt {
  /**
   * This label sets 12.sp explicitly, while the three location labels below set no size.
   */
  internal val cariKebunLabel: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari Kebun",
      fontSize = 12.sp
    )
  }

  /**
   * A null contentDescription marks the icon as decorative for accessibility services. The same
   * 18.dp Search icon is repeated in the three other search icon fields.
   */
  internal val kebunSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  internal val cariTphLabel: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari TPH",
      fontSize = 12.sp
    )
  }

  internal val tphSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  /**
   * With no fontSize given, this Text and the next two take their size from the text style the
   * surrounding component provides.
   */
  internal val namaLokasiLabel: @Composable() () -> Unit = @Composable {
    Text(text = "Nama Lokasi")
  }

  internal val kodeLokasiLabel: @Composable() () -> Unit = @Composable {
    Text(text = "Kode Lokasi")
  }

  internal val ptLabel: @Composable() () -> Unit = @Composable {
    Text(text = "PT")
  }

  internal val vehicleSearchLabel: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari Kode, Nama, atau No. Polisi",
      fontSize = 12.sp
    )
  }

  internal val vehicleSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  internal val employeeSearchLabel: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari NIK atau Nama",
      fontSize = 12.sp
    )
  }

  internal val employeeSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  /**
   * The RowScope receiver lets this lambda fill row-based content slots, such as a Button's
   * content parameter. It cannot be passed where a plain () -> Unit is expected.
   */
  internal val batalButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Batal",
      fontSize = 14.sp
    )
  }

  internal val simpanButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Simpan",
      fontSize = 14.sp
    )
  }

  // Sample location dialog with a single TPH entry
  internal val addLocationDialogSample: @Composable() () -> Unit = @Composable {
    // Both callbacks are empty, so dismissing or confirming changes nothing. The TphDto arguments
    // are positional and must follow its constructor's parameter order.
    AddLocationDialog(
      selectedType = "Langsir",
      onDismiss = {},
      onConfirm = {},
      tphList = listOf(TphDto(1L, "TPH-001", "BLOK-10", "A01", "FCBA-A1", "AFD-A", "LOC", "TYPE", "ACT"))
    )
  }
}
