package com.smart.harvestingapp.ui.home

import java.io.File

// Caches parsed lists per file name and key; an entry is valid only while the file's lastModified matches.
object MapShapeCache {
    private val entries = mutableMapOf<String, Pair<Long, List<*>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(f: File, k: String): List<T>? {
        val entry = entries[f.name + k] ?: return null
        // A deleted or re-modified file counts as a miss. The stale entry stays stored until put
        // replaces it.
        return if (f.exists() && entry.first == f.lastModified()) {
            entry.second as? List<T>
        } else null
    }

    fun <T> put(f: File, k: String, d: List<T>) {
        // Nothing is stored for a missing file.
        if (f.exists()) entries[f.name + k] = f.lastModified() to d
    }
}
