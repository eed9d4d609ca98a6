/*
 * Reports an unsuccessful TPH download response as a short toast that quotes the response's HTTP
 * status message, without reading its body.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.widget.Toast

import com.smart.harvestingapp.data.network.ApiEnvelope
import com.smart.harvestingapp.data.network.TphDto

import retrofit2.Response

fun showTphDownloadFailure(context: Context, resp: Response<ApiEnvelope<List<TphDto>>>) {
  Toast.makeText(context, "Gagal mengunduh TPH: ${resp.message()}", Toast.LENGTH_SHORT).show()
}
