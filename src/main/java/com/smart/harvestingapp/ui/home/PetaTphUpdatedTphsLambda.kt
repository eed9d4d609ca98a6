package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.TphDto

internal class PetaTphUpdatedTphsLambda(
    private val context: Context,
    private val tphPoint: TphPoint,
    private val newLocStr: String,
    private val formFcbaDelegate: MutableState<String>,
    private val formAfdelingDelegate: MutableState<String>,
    private val formFieldcodeDelegate: MutableState<String>,
    private val formNoAncakDelegate: MutableState<String>,
    private val formLuasDelegate: MutableState<String>,
    private val formBjrDelegate: MutableState<String>,
    private val formStatusDelegate: MutableState<String>,
    private val formNotesDelegate: MutableState<String>,
) : suspend () -> List<TphDto> {
    override suspend fun invoke(): List<TphDto> {
        // Form fields are read when invoked. Luas and BJR accept a comma decimal ("12,5" becomes
        // 12.5), and blank or unparseable text is stored as 0.0. Only status "active" becomes
        // "TRUE"; any other value becomes "FALSE".
        return updateTphFullInCache(
            context,
            tphPoint.id,
            newLocStr,
            formFcbaDelegate.value,
            formAfdelingDelegate.value,
            formFieldcodeDelegate.value,
            formNoAncakDelegate.value,
            formLuasDelegate.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            formBjrDelegate.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            if (formStatusDelegate.value == "active") "TRUE" else "FALSE",
            formNotesDelegate.value,
        )
    }
}
