package com.rentatec.loja.printagent.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.rentatec.loja.printagent.model.AppState

/**
 * The delegate yields one DataStore per process for this file. Never open the same file twice.
 */
val Context.appStateDataStore: DataStore<AppState> by dataStore(
    fileName = "rentatec_agent_state.json",
    serializer = AppStateSerializer,
)
