package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

class CekDoketSyncTasks(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val api: ApiService,
    private val date: String,
    private val afd: String,
    private val selectedKebun: MutableState<String>,
    private val userLevel: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope): List<HarvestingDto> {
        // Any thrown error or null result from the full sync becomes an empty list, so callers
        // cannot tell a failed sync from a day without records. A cancellation is passed on.
        return runCatching {
            // The two empty strings and false are fixed here. Kebun and user level are read from
            // their state holders at call time.
            PanenLocalStore.performFullSync(
                context,
                sessionStore,
                api,
                date,
                cekDoketScreenSelectedKebun(selectedKebun),
                afd,
                "",
                "",
                false,
                cekDoketScreenUserLevel(userLevel)
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: emptyList()
    }
}
