package com.smart.harvestingapp.ui.home

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.ui.absensi.AttendanceSyncScheduler
import com.smart.harvestingapp.ui.absensi.loadLocalAttendance
import com.smart.harvestingapp.ui.absensi.writeLocalAttendance

// menangani import file absensi .json: simpan/timpa local store
internal suspend fun importAttendanceFile(context: Context, uri: Uri) {

    // Any failure, including malformed JSON, ends in an error toast, and nothing is written unless
    // every step before the write succeeds.
    try {
        // baca konten file JSON dari uri yang dipilih user
        val jsonText = context.contentResolver.openInputStream(uri)?.use { input ->
            input.bufferedReader().readText()
        }

        // pastikan file tidak kosong
        if (jsonText.isNullOrBlank()) {
            Toast.makeText(context, "File kosong atau tidak valid", Toast.LENGTH_SHORT).show()
            return
        }

        // gunakan gson untuk parse json ke list of maps
        val gson = Gson()
        // A null parse result becomes an empty list; a document that is not an array throws and is
        // caught below.
        val parsedList: List<Map<String, Any>> =
            gson.fromJson(jsonText, object : TypeToken<List<Map<String, Any>>>() {}.type) ?: emptyList()

        // jika tidak ada data, hentikan proses import
        if (parsedList.isEmpty()) {
            Toast.makeText(context, "Tidak ada data absensi untuk di-import", Toast.LENGTH_SHORT).show()
            return
        }

        // ambil data lokal yang sudah ada
        val existingList = loadLocalAttendance(context)

        // variabel penghitung untuk insert/replace
        var insertCount = 0
        var replaceCount = 0

        // iterasi setiap data di file yang di-import
        parsedList.forEach { importedItem ->

            // ambil field kode_karyawan dan tanggal dari data import
            val importedKode = importedItem["kode_karyawan"]?.toString()?.trim()
            val importedTanggal = importedItem["tanggal"]?.toString()?.trim()

            // lewati data yang tidak memiliki key unik
            if (importedKode.isNullOrBlank() || importedTanggal.isNullOrBlank()) return@forEach

            // cari apakah sudah ada data dengan kode_karyawan & tanggal yang sama
            val idxExisting = existingList.indexOfFirst {
                // Keys compare as trimmed strings; Gson reads JSON numbers as Double, so a numeric
                // 123 compares as "123.0".
                it["kode_karyawan"]?.toString()?.trim() == importedKode &&
                        it["tanggal"]?.toString()?.trim() == importedTanggal
            }

            // jika data ditemukan → replace
            if (idxExisting != -1) {
                // A key repeated in the file is inserted once and then replaced, so two such rows
                // count 1 insert and 1 replace.
                existingList[idxExisting] = importedItem.toMutableMap()
                replaceCount++
            } else {
                // jika belum ada → tambahkan sebagai data baru
                existingList.add(importedItem.toMutableMap())
                insertCount++
            }
        }

        // tulis kembali list yang sudah diperbarui ke local store
        writeLocalAttendance(context, existingList)

        // trigger worker untuk sinkronisasi berikutnya
        AttendanceSyncScheduler.enqueueOneTime(context)

        // tampilkan ringkasan jumlah insert dan replace
        val summary = "Sukses import: $insertCount data baru, $replaceCount data di-replace"
        // Rows skipped for a missing key appear in neither count.
        Toast.makeText(context, summary, Toast.LENGTH_LONG).show()

    } catch (e: Exception) {
        // tampilkan pesan error jika gagal import
        Toast.makeText(context, "Gagal import: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
