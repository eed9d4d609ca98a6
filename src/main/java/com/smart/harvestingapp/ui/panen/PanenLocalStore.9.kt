package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.UserDto

object PanenLocalStore {

    // Gabungkan data lokal dengan data remote dan baris report; hasil ditambahkan ke allLocal
    private suspend fun reconcileAndMergeInternal(
        context: Context,
        allLocal: MutableList<HarvestingDto>,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kemandoran: String,
        remoteList: List<HarvestingDto>,
        reportRows: List<Map<String, Any?>>,
        level: String,
        cachedUsers: List<UserDto>,
        isRemoteFetched: Boolean
    ): List<HarvestingDto> {
        // Kandidat hanya dipakai jika key terisi dan tepat satu data yang cocok
        fun <T> uniqueCandidate(map: Map<String, List<T>>, key: String): T? {
            // A blank key or several candidates under one key gives null, so ambiguous records are
            // never paired by guesswork.
            if (key.isBlank()) return null
            return map[key]?.takeIf { it.size == 1 }?.first()
        }

        val dateTrim = dateStr.trim()
        // Indeks remote berdasarkan ID agar rekonsiliasi AKURAT (bukan tergantung urutan),
        // dan simpan daftar remote per PER-NIK agar fallback hanya terjadi saat unik.
        val remoteById = remoteList
            .filter { (it.id ?: 0L) > 0L }
            .associateBy { "id:${it.id}" }
        val remotePerNik = remoteList
            .mapNotNull { dto -> panenDocNikKey(dto).takeIf { it.isNotBlank() }?.let { it to dto } }
            .groupBy({ it.first }, { it.second })
        val remotePerDoc = remoteList
            .mapNotNull { dto -> panenDocKey(dto).takeIf { it.isNotBlank() }?.let { it to dto } }
            .groupBy({ it.first }, { it.second })
            
        // Kelompokkan baris Report berdasarkan ID, Doc Key, dan Doc Key + NIK
        val reportRowsById = reportRows
            .mapNotNull { row -> reportRowStableKey(row).takeIf { it.startsWith("id:") }?.let { it to row } }
            .toMap()
            
        val reportRowsPerDocNik = reportRows
            .mapNotNull { row -> reportRowDocNikKey(row).takeIf { it.isNotBlank() }?.let { it to row } }
            .groupBy({ it.first }, { it.second })
            
        val reportRowsPerDoc = reportRows
            .mapNotNull { row -> reportRowDocKey(row).takeIf { it.isNotBlank() }?.let { it to row } }
            .groupBy({ it.first }, { it.second })

        // Both sets are shared across all three steps, so a key matched earlier suppresses
        // additions in later steps.
        val matchedReportKeys = mutableSetOf<String>()
        val matchedRemoteKeys = mutableSetOf<String>()

        // 1. Iterasi data LOKAL dan cek apakah sudah ada di Report atau Remote (Upload success)
        for (i in allLocal.indices) {
            val local = allLocal[i]
            val docKey = panenDocKey(local)
            val docNikKey = panenDocNikKey(local)
            // A null or non-positive id yields an empty key, which sends matching to the NIK and
            // document fallbacks.
            val localIdKey = local.id?.takeIf { it > 0L }?.let { "id:$it" }.orEmpty()
            
            // A. Apakah data ini sudah ter-upload? Cari match UNIK.
            val remoteMatch = when {
                // A local record with a positive id is matched by id alone. If that id is absent
                // remotely it gets no remoteMatch, and there is no fallback to the NIK or document
                // keys.
                localIdKey.isNotBlank() -> remoteById[localIdKey]
                else -> uniqueCandidate(remotePerNik, docNikKey)
                    ?: uniqueCandidate(remotePerDoc, docKey)
            }

            var merged = local
            if (remoteMatch != null) {
                merged = mergeUploadedPanen(merged, remoteMatch)
                matchedRemoteKeys.add(panenStableKey(remoteMatch))
            }

            // B. Jika sudah ada di Report terlebih dahulu, cari match UNIK juga.
            val reportMatch = when {
                localIdKey.isNotBlank() -> reportRowsById[localIdKey]
                else -> uniqueCandidate(reportRowsPerDocNik, docNikKey)
                    ?: uniqueCandidate(reportRowsPerDoc, docKey)
            }
                
            if (reportMatch != null) {
                val status  = extractStatusUpperInStore(reportMatch)
                val noPengangkutan = extractNoPengangkutanInStore(reportMatch)
                val rNik = (reportMatch["kode_karyawan"] ?: reportMatch["nik"] ?: reportMatch["NIK"]
                    ?: reportMatch["fccode"] ?: reportMatch["FCCODE"])?.toString()
                val rNama = (reportMatch["nama_karyawan"] ?: reportMatch["nama"] ?: reportMatch["fcname"]
                    ?: reportMatch["FCNAME"] ?: reportMatch["name"] ?: reportMatch["NAME"])?.toString()
                val rOutput = (reportMatch["output"] ?: reportMatch["janjang"] ?: reportMatch["JJG"])?.toString()
                // status_upper and no_pengangkutan always take the report values, even when those
                // are null. The other fields are filled from the report only when the local value
                // is empty; a name of "-" or "." and an output of "0" count as empty.
                merged = merged.copy(
                    // Fallback data dari sync jika data lokal hilang/kosong
                    kode_karyawan = if (merged.kode_karyawan.isNullOrBlank()) rNik else merged.kode_karyawan,
                    nama_karyawan = merged.nama_karyawan.takeIf { !it.isNullOrBlank() && it != "-" && it != "." } ?: rNama,
                    output = if (merged.output.isNullOrBlank() || merged.output == "0") rOutput ?: merged.output else merged.output,
                    status_upper = status,
                    no_pengangkutan = noPengangkutan
                )
                matchedReportKeys.add(reportRowStableKey(reportMatch))
            }

            // Demoting to Draft happens only after a successful remote fetch. Otherwise an offline
            // or failed fetch would look like "missing on the server" and demote uploaded rows.
            // Pending local rows and rows outside the requested scope keep their status.
            if (isRemoteFetched && remoteMatch == null && reportMatch == null) {
                if (!isLocalPanenPending(local)) {
                    val inScope = matchesPanenScopeRow(local, dateTrim, fcba, afdeling, kemandoran, context, level, cachedUsers)
                    if (inScope) {
                        merged = merged.copy(status_harvesting = "Draft")
                    }
                }
            }

            // Enrichment runs only when the merge or Draft step changed the record; unchanged
            // entries stay as they are.
            if (merged != local) {
                allLocal[i] = enrichHarvestingName(context, merged)
            }
        }

        // 2. Iterasi data REMOTE yang BELUM ada di lokal
        remoteList.forEach { remote ->
            val key = panenStableKey(remote)
            // This remote record was already merged into a local entry in step 1, so adding it
            // again would duplicate it.
            if (key in matchedRemoteKeys) return@forEach
            
            val remoteDocKey = panenDocKey(remote)
            val remoteIdKey = remote.id?.takeIf { it > 0L }?.let { "id:$it" }.orEmpty()
            var processedRemote = enrichHarvestingName(context, remote)
            
            // Cek apakah juga ada di Report
            val reportMatch = when {
                remoteIdKey.isNotBlank() -> reportRowsById[remoteIdKey]
                else -> uniqueCandidate(reportRowsPerDocNik, panenDocNikKey(remote))
                    ?: uniqueCandidate(reportRowsPerDoc, remoteDocKey)
            }
            if (reportMatch != null) {
                val status = extractStatusUpperInStore(reportMatch)
                val noPengangkutan = extractNoPengangkutanInStore(reportMatch)
                val rNik = (reportMatch["kode_karyawan"] ?: reportMatch["nik"] ?: reportMatch["NIK"]
                    ?: reportMatch["fccode"] ?: reportMatch["FCCODE"])?.toString()
                val rNama = (reportMatch["nama_karyawan"] ?: reportMatch["nama"] ?: reportMatch["fcname"]
                    ?: reportMatch["FCNAME"] ?: reportMatch["name"] ?: reportMatch["NAME"])?.toString()
                val rOutput = (reportMatch["output"] ?: reportMatch["janjang"] ?: reportMatch["JJG"])?.toString()
                processedRemote = processedRemote.copy(
                    // Fallback data dari sync jika data lokal hilang/kosong
                    kode_karyawan = if (processedRemote.kode_karyawan.isNullOrBlank()) rNik else processedRemote.kode_karyawan,
                    nama_karyawan = processedRemote.nama_karyawan.takeIf { !it.isNullOrBlank() && it != "-" && it != "." } ?: rNama,
                    output = if (processedRemote.output.isNullOrBlank() || processedRemote.output == "0") rOutput ?: processedRemote.output else processedRemote.output,
                    status_upper = status,
                    no_pengangkutan = noPengangkutan
                )
                matchedReportKeys.add(reportRowStableKey(reportMatch))
            }

            // Status remote dipertahankan kecuali kosong atau Draft; selain itu menjadi Synced
            val finalStatus = processedRemote.status_harvesting
                ?.takeIf { it.isNotBlank() && !it.equals("Draft", true) }
                ?: "Synced"
                
            processedRemote = processedRemote.copy(status_harvesting = finalStatus)
            allLocal.add(withPanenScopeDefaults(processedRemote, dateTrim, fcba, afdeling, kemandoran))
            // Recording the key makes a later remote item with the same stable key return early
            // instead of being added twice.
            matchedRemoteKeys.add(key)
        }

        // 3. Tambahkan baris Report yang belum cocok dengan data lokal maupun remote
        reportRows.forEach { row ->
            val rowStableKey = reportRowStableKey(row)
            if (rowStableKey.isBlank()) return@forEach
            // A row is also skipped when its key is already in the remote set, so it is not added
            // a second time beside a remote record sharing that key.
            val alreadyMatched = rowStableKey in matchedReportKeys || rowStableKey in matchedRemoteKeys
            if (alreadyMatched) return@forEach
            // Rows without meaningful data are marked as matched, so later rows with the same key
            // are skipped as well.
            if (!hasMeaningfulReportPanenData(row)) {
                matchedReportKeys.add(rowStableKey)
                return@forEach
            }
            val newDto = HarvestingDto(
                id = row["id"]?.toString()?.toLongOrNull(),
                nodokumen = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])?.toString(),
                tanggal = (row["tanggal"] ?: row["tgl"])?.toString(),
                kode_karyawan = (row["kode_karyawan"] ?: row["nik"] ?: row["NIK"]
                    ?: row["fccode"] ?: row["FCCODE"])?.toString(),
                nama_karyawan = (row["nama_karyawan"] ?: row["nama"] ?: row["fcname"]
                    ?: row["FCNAME"] ?: row["name"] ?: row["NAME"])?.toString(),
                fcba = (row["fcba"] ?: row["estate"])?.toString(),
                afdeling = (row["afdeling"] ?: row["section"] ?: row["afd"])?.toString(),
                tph = (row["tph"] ?: row["notph"])?.toString(),
                fieldcode = (row["fieldcode"] ?: row["blok"])?.toString(),
                output = (row["output"] ?: row["janjang"] ?: row["JJG"] ?: "0").toString(),
                brondol = (row["brondol"] ?: row["brodolan"] ?: "0").toString(),
                status_harvesting = "Synced",
                mentah = (row["mentah"] ?: row["mth"] ?: "0").toString(),
                overripe = (row["overripe"] ?: row["orp"] ?: "0").toString(),
                busuk = (row["busuk"] ?: row["e1"] ?: "0").toString(),
                busuk2 = (row["busuk2"] ?: row["e2"] ?: "0").toString(),
                buahkecil = (row["buahkecil"] ?: row["ab1"] ?: "0").toString(),
                parteno = (row["parteno"] ?: row["ab2"] ?: "0").toString(),
                parteno50plus = (row["parteno50plus"] ?: row["p50"] ?: row["parteno_50_plus"] ?: "0").toString(),
                tangkaipanjang = (row["tangkaipanjang"] ?: row["tpj"] ?: "0").toString(),
                alasbrondol = (row["alasbrondol"] ?: row["als"] ?: "N").toString(),
                location = (row["location"] ?: row["loc"])?.toString(),
                status_upper = extractStatusUpperInStore(row),
                no_pengangkutan = extractNoPengangkutanInStore(row),
                kemandoran = (row["kemandoran"] ?: row["kode_kemandoran"])?.toString(),
                created_by = (row["created_by"] ?: row["createdby"] ?: row["createdBy"])?.toString()
            )
            val enriched = enrichHarvestingName(context, newDto)
            allLocal.add(withPanenScopeDefaults(enriched, dateTrim, fcba, afdeling, kemandoran))
            matchedReportKeys.add(rowStableKey)
        }

        // Kembalikan List unik berdasarkan stable key
        return allLocal.distinctBy { panenStableKey(it) }
    }

}
