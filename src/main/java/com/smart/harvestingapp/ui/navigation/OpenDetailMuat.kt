/*
 * Loads a draft into the shared form model, then opens the DetailMuat screen.
 */
package com.smart.harvestingapp.ui.navigation

import android.content.Context
import androidx.navigation.NavHostController
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel

internal suspend fun openDetailMuat(
    model: FormPengangkutanViewModel,
    context: Context,
    draftId: String,
    navController: NavHostController
) {
    // Navigation waits for this suspend call to return, so the draft is loaded before the screen
    // opens.
    model.loadDraft(context, draftId)
    navController.navigate(Screen.DetailMuat.route)
}
