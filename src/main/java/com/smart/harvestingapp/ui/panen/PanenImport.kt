/*
 * Imports harvest records from a user-picked document into local storage, then reloads the
 * screen's data. The document is read whole as UTF-8 text and passed to
 * PanenLocalStore.importLocalPanen. After that, panenScreenLoad, loadAfdelingList and
 * loadKemandoranList run in that order before a toast reports the counts. All screen state is
 * shared through the MutableState holders passed in, which those refresh calls read and write.
 * isLoading is set at the start and cleared in the finally block on every exit, including the
 * early return for an empty file.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.HarvestingDto
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun importPanenFile(
    context: Context, uri: Uri, isLoading: MutableState<Boolean>,
    isReportLoaded: MutableState<Boolean>, error: MutableState<String?>,
    selectedKebun: MutableState<String>, sessionFcba: MutableState<String>,
    userLevel: MutableState<String>, selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>, selectedKemandoran: MutableState<String>,
    startDate: MutableState<Long>, endDate: MutableState<Long>,
    latestLoadRequestId: MutableState<Long>, visibleScopeKey: MutableState<String?>,
    isSyncing: MutableState<Boolean>, isChecking: MutableState<Boolean>,
    list: MutableState<List<HarvestingDto>>, pendingBusyRefresh: MutableState<Boolean>,
    afdelingList: MutableState<List<String>>, kemandoranList: MutableState<List<String>>,
) {
    try {
        isLoading.value = true

        // openInputStream may return null, which leaves fileContent null so the blank check below
        // rejects it; use closes both the stream and the reader.
        val fileContent = context.contentResolver.openInputStream(uri)?.use { inputStream ->
            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).use { reader ->
                reader.readText()
            }
        }

        // Whitespace-only text counts as empty too; the return still runs the finally block.
        if (fileContent.isNullOrBlank()) {
            Toast.makeText(context, "File kosong atau tidak valid", Toast.LENGTH_SHORT).show()
            return
        }

        // The result carries the inserted, replaced and skipped counts shown in the final toast.
        val result = PanenLocalStore.importLocalPanen(context, fileContent)

        // Refresh UI
        panenScreenLoad(
            isLoading = isLoading,
            isReportLoaded = isReportLoaded,
            error = error,
            selectedKebun = selectedKebun,
            sessionFcba = sessionFcba,
            userLevel = userLevel,
            selectedAfdeling = selectedAfdeling,
            sessionAfdeling = sessionAfdeling,
            selectedKemandoran = selectedKemandoran,
            startDate = startDate,
            endDate = endDate,
            latestLoadRequestId = latestLoadRequestId,
            visibleScopeKey = visibleScopeKey,
            isSyncing = isSyncing,
            isChecking = isChecking,
            context = context,
            list = list,
            pendingBusyRefresh = pendingBusyRefresh,
            useTriggeredLocalReload = true
        )

        // The filter lists are rebuilt after the import, using the same kebun, user level and date
        // range as the report load.
        loadAfdelingList(
            context = context,
            selectedKebun = selectedKebun,
            sessionFcba = sessionFcba,
            userLevel = userLevel,
            startDate = startDate,
            endDate = endDate,
            afdelingList = afdelingList
        )

        loadKemandoranList(
            context = context,
            selectedKebun = selectedKebun,
            sessionFcba = sessionFcba,
            userLevel = userLevel,
            selectedAfdeling = selectedAfdeling,
            sessionAfdeling = sessionAfdeling,
            startDate = startDate,
            endDate = endDate,
            kemandoranList = kemandoranList
        )

        val message = "Import selesai: ${result.inserted} data baru, ${result.replaced} data diperbarui, ${result.skipped} data dilewati"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops, rather than being reported as a
        // failed import by the handler below.
        throw e
    } catch (e: Exception) {
        // Any other failure, from reading, importing or refreshing, only shows a toast, and state
        // already updated by earlier steps stays as it is.
        Toast.makeText(context, "Gagal import: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        isLoading.value = false
    }
}
