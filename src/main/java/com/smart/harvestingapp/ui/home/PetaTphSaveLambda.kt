package com.smart.harvestingapp.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint

internal class PetaTphSaveLambda(
    private val target: GeoPoint,
    private val model: PetaTphModel,
    private val onModelChange: (PetaTphModel) -> Unit,
    private val sessionStore: SessionStore,
    private val context: Context,
    private val isSavingTphUpdateDelegate: MutableState<Boolean>,
    private val tphPoint: TphPoint,
    private val formFcbaDelegate: MutableState<String>,
    private val formAfdelingDelegate: MutableState<String>,
    private val formFieldcodeDelegate: MutableState<String>,
    private val formNoAncakDelegate: MutableState<String>,
    private val formLuasDelegate: MutableState<String>,
    private val formBjrDelegate: MutableState<String>,
    private val formStatusDelegate: MutableState<String>,
    private val formNotesDelegate: MutableState<String>,
    private val username: String,
    private val isEditingTphDelegate: MutableState<Boolean>,
    private val editingTphPointDelegate: MutableState<TphPoint?>,
    private val draggedTphLocationDelegate: MutableState<GeoPoint?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The finally block clears the saving flag on both success and failure, so the flag never
     * stays stuck on.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            isSavingTphUpdateDelegate.value = true
            // The location string keeps seven decimal places.
            val newLocStr = formatLatLon(target.latitude, target.longitude, 7)
            withContext(Dispatchers.IO) {
            // If this cache write throws, the model is left unchanged and edit mode stays open for
            // a retry.
            PetaTphUpdatedTphsLambda(context, tphPoint, newLocStr, formFcbaDelegate, formAfdelingDelegate, formFieldcodeDelegate, formNoAncakDelegate, formLuasDelegate, formBjrDelegate, formStatusDelegate, formNotesDelegate).invoke()
            }
            // Only location, fcba, afdeling and fieldcode are copied into the in-memory point. Its
            // other fields keep their previous values.
            val updatedPoints = model.tphPoints.map {
                if (it.id == tphPoint.id) {
                    it.copy(
                        point = target,
                        fcba = formFcbaDelegate.value,
                        section = formAfdelingDelegate.value,
                        fieldcode = formFieldcodeDelegate.value
                    )
                } else it
            }
            onModelChange(model.copy(tphPoints = updatedPoints))
            withContext(Dispatchers.IO) {
                refreshTphCacheInBackground(context, tphPoint)
            }
            val apiService = ApiClient.createApiService(sessionStore)
            val syncResult = withContext(Dispatchers.IO) {
                syncPendingTphUpdates(context, apiService, username)
            }
            // Points whose ids were changed by the sync get their new id
            if (syncResult.relinkedIds.isNotEmpty()) {
                // Ids are remapped on updatedPoints, so the location and form edits made above
                // carry over to the relinked points.
                val relinked = updatedPoints.map { p ->
                    val newId = syncResult.relinkedIds[p.id]
                    if (newId != null) p.copy(id = newId) else p
                }
                // Fields other than tphPoints come from the model captured when this lambda was
                // built.
                onModelChange(model.copy(tphPoints = relinked))
            }

            Toast.makeText(context, "Data & Lokasi TPH berhasil diperbarui lokalan & sync dijalankan.", Toast.LENGTH_SHORT).show()
            // The edit state is cleared only after the cache write, refresh and sync all finish
            // without throwing.
            isEditingTphDelegate.value = false
            editingTphPointDelegate.value = null
            draggedTphLocationDelegate.value = null
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        } finally {
            isSavingTphUpdateDelegate.value = false
        }
    }
}
