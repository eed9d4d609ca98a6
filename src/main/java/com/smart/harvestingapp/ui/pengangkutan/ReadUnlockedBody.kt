/*
 * Loads the stored transport records. It returns the in-memory cache when set; otherwise it reads
 * the primary file, or the backup and temp fallbacks when the primary is empty, yields null or is
 * absent.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.util.Log
import com.smart.harvestingapp.data.network.PengangkutanDto

internal fun readUnlockedBody(context: Context): List<PengangkutanDto> {
        PengangkutanLocalStore.cachedList?.let { return it }

        val (primary, backup, temp) = PengangkutanLocalStore.getStoreFiles(context)
        val loaded = when {
            primary.exists() && primary.length() > 0L -> {
                // A null from the primary read falls through to the fallback files.
                PengangkutanLocalStore.readListFromFile(primary, "utama")
                    ?: PengangkutanLocalStore.readFallbackStore(backup, temp)
            }

            primary.exists() -> {
                Log.w("PENGANGKUTAN_STORE", "File store utama kosong, mencoba recovery")
                PengangkutanLocalStore.readFallbackStore(backup, temp)
            }

            backup.exists() || temp.exists() -> {
                PengangkutanLocalStore.readFallbackStore(backup, temp)
            }

            else -> emptyList()
        }

        // An empty result is cached too, so later reads skip the disk.
        return loaded.also { PengangkutanLocalStore.cachedList = it }
    }
