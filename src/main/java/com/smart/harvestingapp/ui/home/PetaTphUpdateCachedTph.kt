package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.TphDto

internal class PetaTphUpdateCachedTph(
    private val context: Context,
    private val tphPoint: TphPoint,
    private val newLocStr: String,
    private val formFcba: MutableState<String>,
    private val formAfdeling: MutableState<String>,
    private val formFieldcode: MutableState<String>,
    private val formNoAncak: MutableState<String>,
    private val formLuas: MutableState<String>,
    private val formBjr: MutableState<String>,
    private val formStatus: MutableState<String>,
    private val formNotes: MutableState<String>,
) : suspend () -> List<TphDto> {
    override suspend fun invoke(): List<TphDto> {
        // Form fields are read when invoked. Luas and BJR accept a comma decimal ("12,5" becomes
        // 12.5), and blank or unparseable text is stored as 0.0. Only status "active" becomes
        // "TRUE"; any other value becomes "FALSE".
        return updateTphFullInCache(
            context,
            tphPoint.id,
            newLocStr,
            formFcba.value,
            formAfdeling.value,
            formFieldcode.value,
            formNoAncak.value,
            formLuas.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            formBjr.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            if (formStatus.value == "active") "TRUE" else "FALSE",
            formNotes.value,
        )
    }
}
