/*
 * Adds the Sair row to a lazy list, giving MenuAction a handler that logs out through the
 * AppViewModel.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.runtime.Composable

import com.rentatec.loja.ui.AppViewModel

class MoreScreenLogoutItem(
    private val app: AppViewModel
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // This handler is not remembered, so each recomposition builds a new
        // MoreScreenLogoutAction.
        MenuAction(
            "Sair",
            Icons.Default.Logout,
            MoreScreenLogoutAction(app)
        )
    }
}
