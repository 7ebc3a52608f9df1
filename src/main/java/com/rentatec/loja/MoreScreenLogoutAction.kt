/*
 * Turns AppViewModel.logout into a no-argument callback that a menu row can hold.
 */
package com.rentatec.loja

import com.rentatec.loja.ui.AppViewModel

class MoreScreenLogoutAction(
    private val app: AppViewModel
) : () -> Unit {

    override fun invoke() {
        app.logout()
    }
}
