/*
 * Saves an edited TPH point in several steps. It writes the form values and the new location to
 * the local cache on the IO dispatcher, updates the in-memory model and refreshes the cache, then
 * runs the pending-update sync with a newly created API service. If the sync changed any ids, the
 * model is updated to use them. isSavingTphUpdate stays true for the whole run and is reset in
 * finally. The edit state is cleared only on success; on an exception an error toast is shown and
 * the edit stays open.
 */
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

internal class PetaTphSaveEdit(
    private val target: GeoPoint,
    private val model: PetaTphModel,
    private val onModelChange: (PetaTphModel) -> Unit,
    private val sessionStore: SessionStore,
    private val context: Context,
    private val isSavingTphUpdate: MutableState<Boolean>,
    private val tphPoint: TphPoint,
    private val formFcba: MutableState<String>,
    private val formAfdeling: MutableState<String>,
    private val formFieldcode: MutableState<String>,
    private val formNoAncak: MutableState<String>,
    private val formLuas: MutableState<String>,
    private val formBjr: MutableState<String>,
    private val formStatus: MutableState<String>,
    private val formNotes: MutableState<String>,
    private val username: String,
    private val isEditingTph: MutableState<Boolean>,
    private val editingTphPoint: MutableState<TphPoint?>,
    private val draggedTphLocation: MutableState<GeoPoint?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            isSavingTphUpdate.value = true
            val newLocStr = formatLatLon(target.latitude, target.longitude, 7)
            withContext(Dispatchers.IO) {
            // The local cache write finishes before the model update and the sync below start.
            PetaTphUpdateCachedTph(context, tphPoint, newLocStr, formFcba, formAfdeling, formFieldcode, formNoAncak, formLuas, formBjr, formStatus, formNotes).invoke()
            }
            // Only the entry whose id matches the edited point gets the new position, fcba,
            // section and fieldcode. The other form fields go to the cache write only.
            val updatedPoints = model.tphPoints.map {
                if (it.id == tphPoint.id) {
                    it.copy(
                        point = target,
                        fcba = formFcba.value,
                        section = formAfdeling.value,
                        fieldcode = formFieldcode.value
                    )
                } else it
            }
            // The model is updated before the network sync, so the map shows the moved point even
            // if the sync throws later.
            onModelChange(model.copy(tphPoints = updatedPoints))
            withContext(Dispatchers.IO) {
                refreshTphCacheInBackground(context, tphPoint)
            }
            // A new API service is built from the session store on each save.
            val apiService = ApiClient.createApiService(sessionStore)
            val syncResult = withContext(Dispatchers.IO) {
                syncPendingTphUpdates(context, apiService, username)
            }
            // Points whose ids were changed by the sync get their new id
            if (syncResult.relinkedIds.isNotEmpty()) {
                val relinked = updatedPoints.map { p ->
                    val newId = syncResult.relinkedIds[p.id]
                    if (newId != null) p.copy(id = newId) else p
                }
                onModelChange(model.copy(tphPoints = relinked))
            }

            Toast.makeText(context, "Data & Lokasi TPH berhasil diperbarui lokalan & sync dijalankan.", Toast.LENGTH_SHORT).show()
            // Edit mode and the drag position are cleared only after the sync call returns without
            // throwing.
            isEditingTph.value = false
            editingTphPoint.value = null
            draggedTphLocation.value = null
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success and on failure, so the saving flag never stays true.
            isSavingTphUpdate.value = false
        }
    }
}
