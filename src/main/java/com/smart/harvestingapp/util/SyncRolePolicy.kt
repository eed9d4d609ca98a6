package com.smart.harvestingapp.util

import java.util.Locale

/**
 * Sync role policy.
 * Levels flagged as upload-excluded are blocked from sync upload operations.
 * Levels flagged as discrepancy-excluded are blocked from discrepancy upload operations.
 */
fun normalizeSyncLevel(level: String?): String {
    // Trimming and uppercasing makes " adm " match "ADM". Null or blank input becomes empty, which
    // matches no excluded level.
    val trimmed = level?.trim()?.uppercase(Locale.ROOT).orEmpty()
    // MD01 and MD1 count as the same level.
    return when (trimmed) {
        "MD01" -> "MD1"
        else -> trimmed
    }
}

fun isUploadSyncExcludedLevel(level: String?): Boolean {
    return normalizeSyncLevel(level) in uploadSyncExcludedLevels
}

fun isUploadDiscrepancyExcludedLevel(level: String?): Boolean {
    return normalizeSyncLevel(level) in uploadDiscrepancyExcludedLevels
}

/**
 * Both sets hold the same levels but are separate; editing one leaves the other unchanged.
 */
private val uploadSyncExcludedLevels = setOf("ADM", "MGR", "KSI", "AST", "MD1")
private val uploadDiscrepancyExcludedLevels = setOf("ADM", "MGR", "KSI", "AST", "MD1")
