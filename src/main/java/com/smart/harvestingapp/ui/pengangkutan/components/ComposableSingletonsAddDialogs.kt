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
   * Each lambda is a val of this object, so it is built once and the same instance is reused.
   * Passing an unchanged instance lets Compose treat that slot as unchanged when it recomposes.
   */
  internal val lambda798846495: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari Kebun",
      fontSize = 12.sp
    )
  }

  internal val lambda686938273: @Composable() () -> Unit = @Composable {
    // A null contentDescription marks the search icon as decorative, so accessibility services
    // skip it.
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  internal val lambda1773179320: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari TPH",
      fontSize = 12.sp
    )
  }

  internal val lambda1942798262: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  internal val lambda1737437364: @Composable() () -> Unit = @Composable {
    Text(text = "Nama Lokasi")
  }

  internal val lambda530766475: @Composable() () -> Unit = @Composable {
    Text(text = "Kode Lokasi")
  }

  internal val lambda640442196: @Composable() () -> Unit = @Composable {
    Text(text = "PT")
  }

  internal val lambda437744940: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari Kode, Nama, atau No. Polisi",
      fontSize = 12.sp
    )
  }

  internal val lambda226247378: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  internal val lambda1144989736: @Composable() () -> Unit = @Composable {
    Text(
      text = "Cari NIK atau Nama",
      fontSize = 12.sp
    )
  }

  internal val lambda58030186: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these texts can be
   * passed straight in as button content.
   */
  internal val lambda2123689949: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Batal",
      fontSize = 14.sp
    )
  }

  internal val lambda732873444: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Simpan",
      fontSize = 14.sp
    )
  }

  // Sample location dialog with a single TPH entry
  internal val lambda1739399055: @Composable() () -> Unit = @Composable {
    // Both callbacks do nothing, so dismissing or saving this sample has no effect. It only
    // renders the dialog with a single TPH entry to choose from.
    AddLocationDialog(
      selectedType = "Langsir",
      onDismiss = {},
      onConfirm = {},
      tphList = listOf(TphDto(1L, "TPH-001", "BLOK-10", "A01", "FCBA-A1", "AFD-A", "LOC", "TYPE", "ACT"))
    )
  }
}
