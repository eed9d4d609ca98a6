/*
 * Records a synced remote row against a local document number. It matches rows by normalized
 * nodokumen, merges into the existing row or appends the remote one, fills in names, and writes
 * the whole list back.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import com.smart.harvestingapp.data.network.PengangkutanDto

internal suspend fun upsertSyncedByDocBody(localDoc: String, context: Context, remote: PengangkutanDto) {
            val key = PengangkutanLocalStore.normalizeDoc(localDoc)
            // A blank normalized key returns without reading or writing the store.
            if (key.isBlank()) return

            val list = PengangkutanLocalStore.readUnlocked(context).toMutableList()
            val index = list.indexOfFirst { PengangkutanLocalStore.normalizeDoc(it.nodokumen) == key }
            if (index == -1) {
                list.add(PengangkutanLocalStore.enrichNames(context, remote))
            } else {
                list[index] = PengangkutanLocalStore.enrichNames(
                    context,
                    PengangkutanLocalStore.mergeUploaded(list[index], remote)
                )
            }
            PengangkutanLocalStore.writeUnlocked(context, list)
        }
