/*
 * Keeps the drafts as one JSON list in the app's files directory, and reads and rewrites that list
 * whole on every change. mutex serializes each single read, write or delete. editMutex wraps
 * load-modify-save sequences, so two concurrent edits cannot both start from the same old list.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.PengangkutanDto

import java.io.File

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PengangkutanDraftStore {
    private val gson = Gson()
    private const val FILE_NAME = "pengangkutan_drafts.json"
    /**
     * Held for one file access only; Mutex is not reentrant, so edits lock editMutex and let
     * loadDrafts and saveDrafts take this one in turn.
     */
    private val mutex = Mutex()
    /** Held across the load and save of addDraft and deleteDraftItem, so no edit is lost. */
    private val editMutex = Mutex()

    suspend fun loadDrafts(context: Context): List<PengangkutanDto> {
        return mutex.withLock {
            val file = File(context.filesDir, FILE_NAME)
            if (!file.exists()) return@withLock emptyList()
            // Read or parse failures, and a null parse result such as from an empty file, all give
            // an empty list.
            return@withLock try {
                val json = file.readText()
                val type = object : TypeToken<List<PengangkutanDto>>() {}.type
                gson.fromJson<List<PengangkutanDto>>(json, type) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    suspend fun saveDrafts(context: Context, drafts: List<PengangkutanDto>) {
        mutex.withLock {
            val file = File(context.filesDir, FILE_NAME)
            file.writeText(gson.toJson(drafts))
        }
    }

    suspend fun addDraft(context: Context, item: PengangkutanDto) = editMutex.withLock {
        val list = loadDrafts(context).toMutableList()
        list.add(item)
        saveDrafts(context, list)
    }

    /**
     * Removes every draft entry with this document number (trimmed, case-insensitive) and returns
     * the drafts that remain.
     */
    suspend fun deleteDraftItem(context: Context, noDokumen: String): List<PengangkutanDto> = editMutex.withLock {
        val key = noDokumen.trim().lowercase()
        // Entries with a null nodokumen never match and are kept; key " ab-1 " matches "AB-1".
        val drafts = loadDrafts(context).filterNot { it.nodokumen?.trim()?.lowercase() == key }
        saveDrafts(context, drafts)
        drafts
    }

    suspend fun clearDrafts(context: Context) {
        mutex.withLock {
            // A missing file is not an error; delete() then returns false, which is ignored.
            File(context.filesDir, FILE_NAME).delete()
        }
    }
}
