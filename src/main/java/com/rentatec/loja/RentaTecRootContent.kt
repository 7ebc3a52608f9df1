/*
 * Picks the app's top-level screen from the session state and draws it over a full-size vertical
 * gradient. Without a token only the login screen is composed. With a token, permission and push
 * setup is composed together with the main shell, which receives the order-opening signal and
 * initial status unchanged.
 */
package com.rentatec.loja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.rentatec.loja.data.SessionState
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.ui.AppViewModel
import com.rentatec.loja.ui.ViewModelFactory

@Composable
internal fun RentaTecRootContent(
    app: AppViewModel,
    sessionStore: SessionStore,
    factory: ViewModelFactory,
    openOrdersSignal: Int,
    openOrdersInitialStatus: String,
    session: State<SessionState>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0D121C), Bg, Color(0xFF070A10))))
    ) {
        // Reading session.value subscribes this composable to the State, so a token change
        // recomposes and swaps screens. Null, empty and whitespace-only tokens all count as logged
        // out.
        if (session.value.token.isNullOrBlank()) {
            LoginScreen(app, sessionStore)
        } else {
            PermissionAndFcm(app)
            MainShell(
                factory = factory,
                app = app,
                storeName = session.value.storeName.orEmpty(),
                openOrdersSignal = openOrdersSignal,
                openOrdersInitialStatus = openOrdersInitialStatus,
            )
        }
    }
}
