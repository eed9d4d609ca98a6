/*
 * Confirms a TPH download with a short toast giving the number of records received.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.widget.Toast

import com.smart.harvestingapp.data.network.TphDto

fun showTphDownloadSuccess(context: Context, remoteList: List<TphDto>) {
  Toast.makeText(context, "Berhasil mengunduh ${remoteList.size} data TPH Asistensi", Toast.LENGTH_SHORT).show()
}
