/*
 * Bundles everything the cek doket screen's load-and-sync step needs so that step can be started
 * as one suspend call. Invoking it passes the stored context, API, session store, afdeling list
 * and Compose state holders to cekDoketScreenLoadAndSyncData. The state holders are passed as
 * objects, not as their current values, so the callee works on the screen's live state.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * The fields are only forwarded. Many of them share the type MutableState<String>, so swapping two
 * of them still compiles.
 */
internal class CekDoketInitialSync(
    private val context: Context,
    private val api: ApiService,
    private val sessionStore: SessionStore,
    private val finalAfdelingList: List<String>,
    private val sessionFcba: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val isBackgroundLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loadingMessage: MutableState<String>,
    private val userLevel: MutableState<String>,
    private val selectedAfdeling: MutableState<String>,
    private val selectedStatus: MutableState<String>,
    private val selectedKebun: MutableState<String>,
    private val sessionAfdeling: MutableState<String>,
    private val cekDoketModel: MutableState<CekDoketModel?>,
    private val backgroundLoadingMessage: MutableState<String>,
    private val startDate: MutableState<String>,
    private val endDate: MutableState<String>,
    private val syncedKeys: MutableState<Set<String>>
) {
    /**
     * As an operator, an instance is called like a function, and the call suspends until
     * cekDoketScreenLoadAndSyncData returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The arguments are positional, so they must follow the callee's parameter order. The last
        // argument is always true here.
        cekDoketScreenLoadAndSyncData(
            context, api, sessionStore, finalAfdelingList, sessionFcba,
            isLoading, isBackgroundLoading, error,
            loadingMessage,
            userLevel, selectedAfdeling,
            selectedStatus,
            selectedKebun,
            sessionAfdeling,
            cekDoketModel, backgroundLoadingMessage,
            startDate, endDate, syncedKeys, true
        )
    }
}
