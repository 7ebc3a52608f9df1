/*
 * Composition root. It builds the session store and the ViewModel factory, and gets the
 * AppViewModel through that factory. It then passes these three, the open-orders request and the
 * collected session flow into RentaTecRootContent under a dark Material 3 color scheme.
 * openOrderTab reads the order tab extra from an intent.
 */
package com.rentatec.loja

import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.ui.AppViewModel
import com.rentatec.loja.ui.ViewModelFactory

/**
 * Builds the app's objects once per activity, then hands them to RentaTecRootContent inside the
 * app's dark theme.
 */
@Composable
fun RentaTecRoot(openOrdersRequested: Int, requestedOrderTabName: String) {
    // The application context is used so the stores created below hold no reference to the
    // activity.
    val context = LocalContext.current.applicationContext
    val sessionStore = remember { SessionStore(context) }
    // The same sessionStore instance is shared by ApiClient, StoreRepository and
    // RentaTecRootContent.
    val factory = remember {
        ViewModelFactory(StoreRepository(ApiClient(sessionStore).service, sessionStore, DeviceConfigStore(context)))
    }
    // viewModel returns the existing AppViewModel from the owner's store when there is one. The
    // factory is used only to create it the first time.
    val app: AppViewModel = viewModel(factory = factory)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Orange,
            onPrimary = Color.White,
            secondary = Green,
            error = Danger,
            background = Bg,
            surface = Surface2,
            onBackground = TextMain,
            onSurface = TextMain,
            onSurfaceVariant = TextSoft,
        )
    ) {
        RentaTecRootContent(
            app = app,
            sessionStore = sessionStore,
            factory = factory,
            openOrdersSignal = openOrdersRequested,
            openOrdersInitialStatus = requestedOrderTabName,
            session = app.session.collectAsState(),
        )
    }
}

/**
 * The orders status the OPEN_ORDERS intent names; "NEW" when it names none.
 */
fun Intent.openOrderTab(): String = getStringExtra(MainActivity.EXTRA_OPEN_ORDER_TAB) ?: "NEW"
